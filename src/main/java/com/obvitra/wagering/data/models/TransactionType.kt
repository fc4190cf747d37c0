/*
 * Lists the transaction kinds; each constant name equals its string uppercased, and the activity
 * deserializer relies on that match.
 */
package com.obvitra.wagering.data.models

enum class TransactionType(val type: String) {
    DEPOSIT("deposit"),
    WITHDRAWAL("withdrawal"),
    PLACEDBET("placedBet"),
    PAYOUT("payout"),
    REFUND("refund"),
    SERVICEFEE("serviceFee"),
    CANCELBET("cancelBet"),
    ACCTCREDIT("AcctCredit"),
    ABANDONED("Abandoned")
}
