/*
 * Pairs a CardType with an image id and two regexes; the number watcher detects cards through
 * lookupRegex.
 */
package com.obvitra.wagering.utils

import com.obvitra.wagering.data.models.funding.CardType
import kotlin.text.Regex

data class CreditCard(val lookupRegex: Regex,
                      val regex: Regex,
                      val imgId: Int,
                      val type: CardType)
