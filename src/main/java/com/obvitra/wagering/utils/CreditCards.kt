package com.obvitra.wagering.utils

import com.obvitra.R
import com.obvitra.wagering.data.models.funding.CardType

/**
 * Digits typed before the card logos are updated; by four digits every type below can be told
 * apart (Discover needs 6011).
 */
const val MIN_CARD_LENGTH = 4

/**
 * The accepted cards: lookupRegex recognises a type from the first digits, regex checks a whole
 * number, imgId is the type's logo view in the add card screen.
 */
@JvmField val cards = listOf(
    CreditCard("^4".toRegex(), "^4[0-9]{12}(?:[0-9]{3})?$".toRegex(), R.id.visa_img, CardType.VISA),
    CreditCard("^(5[1-5]|2[2-7])".toRegex(), "^(?:5[1-5][0-9]{2}|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)[0-9]{12}$".toRegex(), R.id.mastercard_img, CardType.MASTERCARD),
    CreditCard("^3[47]".toRegex(), "^3[47][0-9]{13}$".toRegex(), R.id.amex_img, CardType.AMEX),
    CreditCard("^6(011|5)".toRegex(), "^6(?:011|5[0-9]{2})[0-9]{12}$".toRegex(), R.id.discover_img, CardType.DISCOVER)
)

/**
 * Returns the shared list itself. A lookup can match what regex rejects: 2200 passes Mastercard's
 * lookupRegex but not its regex.
 */
fun getCards() = cards
