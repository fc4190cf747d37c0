/*
 * Lists the states a card can be in, each paired with a lowercase string code.
 */
package com.obvitra.wagering.data.models.funding

enum class CardStatus(val status: String) {
    PENDING("pending"),
    ACTIVE("active"),
    SUSPENDED("suspended"),
    INACTIVE("inactive"),
    DELETED("deleted"),
    CLOSED("closed"),
    EXPIRED("expired")
}
