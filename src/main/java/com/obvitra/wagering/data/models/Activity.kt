/*
 * Holds one account transaction as returned by the server, with every field nullable, and turns
 * its transaction type into a label for display.
 */
package com.obvitra.wagering.data.models

import java.io.Serializable
import java.util.Date

/**
 * Response model for a transaction e.g. Deposit, Payout, Withdrawal, etc.
 *
 */
data class Activity (

    var registerType: RegisterType? = null,
    var sourceRegister: String? = null,
    var guid: String? = null,
    var transactionType: TransactionType? = null,
    var transactionAmount: Double? = null,
    var transactionStatus: String? = null,
    var activityDateTimeUtc: Date? = null) : Serializable {

    /**
     * Recomputed on every read. A null transactionType or any constant not listed yields an empty
     * string, and labels can differ from constant names: PLACEDBET reads "Contest Entry".
     */
    val typeStr: String
        get() = when (transactionType) {
            TransactionType.DEPOSIT -> "Deposit"
            TransactionType.WITHDRAWAL -> "Withdrawal"
            TransactionType.PLACEDBET -> "Contest Entry"
            TransactionType.PAYOUT -> "Payout"
            TransactionType.REFUND -> "Refund"
            TransactionType.SERVICEFEE -> "Service Fee"
            TransactionType.CANCELBET -> "Cancel Bet"
            TransactionType.ACCTCREDIT -> "Account Credit"
            TransactionType.ABANDONED -> "Abandoned Bet"
            else -> ""
        }
}
