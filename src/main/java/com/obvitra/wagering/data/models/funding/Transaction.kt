/*
 * Mutable holder for one funding transaction's fields, each nullable and null by default.
 */
package com.obvitra.wagering.data.models.funding

data class Transaction(
    var accountFundingVehiclesGuid: String? = null,
    var transactionAmount: Double? = null,
    var serviceFee: Double? = null,
    var cvv: String? = null,
    var comment: String? = null
)
