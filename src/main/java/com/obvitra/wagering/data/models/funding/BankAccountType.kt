/*
 * The two bank account kinds, checking or savings, used in funding.
 */
package com.obvitra.wagering.data.models.funding

enum class BankAccountType {
    CHECKING,
    SAVINGS
}
