/*
 * Detects a card brand from typed digits and reformats the field into spaced groups. While no card
 * is set, onTextChanged picks curCard by testing each card's lookupRegex. afterTextChanged then
 * formats according to curCard's type and writes the result back. current remembers the last
 * output, so the re-entry caused by that write is skipped.
 */
package com.obvitra.wagering.utils

import android.text.Editable
import android.text.TextWatcher
import com.obvitra.wagering.data.models.funding.CardType

class CreditCardNumberWatcher : TextWatcher {

    var curCard: CreditCard? = null
    var curCardType: CardType?
        get() = curCard?.type
        set(type) {
            // A null type, or a type with no card, leaves curCard as it is; otherwise the first
            // card of that type wins.
            type?.let {
                getCards().forEach { card: CreditCard ->
                    if (card.type == type) {
                        curCard = card
                        return
                    }
                }
            }
        }

    private var current = ""

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (curCard == null) {
            val filteredString = s.toString().replace(nonDigits, "")
            val cards = getCards()
            var cardSet = false
            // There is no early exit, so when several lookupRegex match, the last matching card
            // wins.
            cards.forEach { card ->
                if (card.lookupRegex.containsMatchIn(filteredString)) {
                    curCard = card
                    cardSet = true
                }
            }
            if (filteredString.isNotEmpty() && !cardSet) { curCard = null }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

    override fun afterTextChanged(s: Editable) {
        // Emptying the field clears curCard so the next digits redetect the brand.
        if (s.isEmpty()) {
            curCard = null
            return
        }

        curCard?.let {
            if (s.toString() != current) {
                val filteredString = s.toString().replace(nonDigits, "")
                if (it.type == CardType.AMEX) {
                    // AMEX groups digits 4-6-5, so the 12 digits 378282246310 become 3782 822463
                    // 10; more than 15 digits keeps the previous text.
                    current = if (filteredString.length in 5..10) {
                        filteredString.substring(0, 4) + " " + filteredString.substring(4)
                    } else if (filteredString.length in 11..15) {
                        filteredString.substring(0, 4) + " " + filteredString.substring(4, 10) + " " + filteredString.substring(10)
                    } else if (filteredString.length <= 15) {
                        filteredString
                    } else {
                        current
                    }
                } else {
                    // Other types group by four, so 41111 gives 4111 1; beyond 16 digits, current
                    // stays unchanged.
                    if (filteredString.length <= 16) {
                        current = filteredString.chunked(4).joinToString(" ")
                    }
                }

                if (current.isNotEmpty()) {
                    // Filters are cleared so that none of them alters the reformatted replacement.
                    s.filters = arrayOf()
                    s.replace(0, s.length, current, 0, current.length)
                }
            }
        }
    }

    companion object {
        private val nonDigits = "[^\\d]".toRegex()
    }
}
