/*
 * Receives card, bank-account and finished-selection callbacks. Each has an empty default, so
 * implementers override only the ones they need.
 */
package com.obvitra.wagering

import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Card

interface AccountSelectedListener {
    fun onCardSelected(card: Card) {}
    fun onBankAccountSelected(account: BankAccount) {}
    fun onFinishFundingSelection() {}
}
