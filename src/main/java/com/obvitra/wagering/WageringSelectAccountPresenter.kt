/*
 * Runs the card and bank-account requests inherited from WageringBasePresenter and hands each
 * successful list to the fragment. Errors are only logged, so the fragment keeps whatever rows it
 * already shows.
 */
package com.obvitra.wagering

import android.util.Log

class WageringSelectAccountPresenter(val selectAccountFragment: WageringSelectAccountFragment): WageringBasePresenter() {

    fun fetchCards() {
        fetchCardsRequest().subscribe(
            { cards -> Log.i("FetchCards", "Got cards: $cards"); selectAccountFragment.updateCards(cards) },
            { error -> Log.i("FetchCards", "Error fetching cards: $error") }
        )
    }

    fun fetchBankAccounts() {
        fetchBankAccountsRequest().subscribe(
            { bankAccounts -> Log.i("FetchBankAccounts", "Got bank accounts: $bankAccounts"); selectAccountFragment.updateBankAccounts(bankAccounts) },
            { error -> Log.i("FetchBankAccounts", "Error fetching bank accounts: $error") }
        )
    }
}
