/*
 * Holds a payment card's details and billing address in a mutable, Java-serializable data class,
 * and turns its card type into a display label.
 */
package com.obvitra.wagering.data.models.funding

import java.io.Serializable

data class Card(
    var nameOnAccount : String? = null,
    var cardType : CardType = CardType.NOCARD,
    var cardNumber : String? = null,
    var cardExpirationDate : String? = null,
    var cvv : String? = null,
    var billingAddress : CardBillingInfo? = null,
    var nickname : String? = null,
    var firstName : String? = null,
    var lastName : String? = null,
    var guid : String? = null,
    var default : Boolean = true,
    var status : CardStatus = CardStatus.ACTIVE
) : Serializable {
    /**
     * Returns the brand label for cardType: AMEX's label holds a line break so it spans two lines,
     * and NOCARD yields an empty string.
     */
    fun getCardName() : String {
        return when (cardType) {
            CardType.VISA -> "VISA"
            CardType.MASTERCARD -> "Mastercard"
            CardType.DISCOVER -> "Discover"
            CardType.AMEX -> "American\nExpress"
            else -> ""
        }
    }
}
