/*
 * Lists card brands with string codes, and NOCARD, code noCard, is Card's default type.
 */
package com.obvitra.wagering.data.models.funding

enum class CardType(val type: String) {
    NOCARD("noCard"),
    VISA("visa"),
    MASTERCARD("masterCard"),
    AMEX("amex"),
    DISCOVER("discover")
}
