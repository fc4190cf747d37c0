/*
 * Lists the register kinds, each carrying its lowercase string form.
 */
package com.obvitra.wagering.data.models

enum class RegisterType(val type: String) {
    BANK("bank"),
    BET("bet"),
    PAYOUT("payout"),
    MASTER("master")
}
