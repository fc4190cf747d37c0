/*
 * Static helpers for the wagering screens. One swaps between the main view and the account setup
 * prompt depending on whether any card or bank account exists. One fills the add-funds form with
 * US dollar defaults, and one builds a deposit Transaction and hands it to the presenter. The
 * callers own the view, presenter and disposables, and these helpers keep no state of their own.
 */
package com.obvitra

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.blackcat.currencyedittext.CurrencyEditText
import com.obvitra.wagering.WageringActivity
import com.obvitra.wagering.WageringBaseFragment
import com.obvitra.wagering.WageringFundAmountPresenter
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Card
import com.obvitra.wagering.data.models.funding.Transaction
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

class WageringMainUIUUtils: WageringBaseFragment() {

    companion object {
        /**
         * activity must be a WageringActivity, or the cast throws. With a null view nothing
         * changes. For example, zero cards and one bank account still shows the main view, since
         * only both lists being empty shows the setup prompt.
         */
        fun refreshAccountUI(activity: Activity, view: View? = null) {
            val wageringActivity = activity as WageringActivity
            val cards = wageringActivity.cards
            val bankAccounts = wageringActivity.bankAccounts
            if ((cards.size == 0) && (bankAccounts.size == 0)) {
                view?.findViewById<View>(R.id.wagering_main)?.setVisibility(View.GONE)
                view?.findViewById<View>(R.id.wagering_setup_account)?.setVisibility(View.VISIBLE)
            } else {
                view?.findViewById<View>(R.id.wagering_main)?.setVisibility(View.VISIBLE)
                view?.findViewById<View>(R.id.wagering_setup_account)?.setVisibility(View.GONE)
            }
        }

        fun addFundUIChanges(view: View?) {
            // Sets fixed US dollar texts, zeroed totals and quick amounts of 25, 50, 100 and 250,
            // then shows the card and CVV fields.
            view?.findViewById<TextView>(R.id.subtitle_txt)?.setText("Enter an amount $10 or more")
            view?.findViewById<CurrencyEditText>(R.id.desired_amount_textview)?.configureViewForLocale(Locale.US)
            view?.findViewById<TextView>(R.id.deposit_amount_label)?.setText("$0.00")
            view?.findViewById<TextView>(R.id.total_label)?.setText("$0.00")
            view?.findViewById<TextView>(R.id.quick_twentyfive)?.setText("$25")
            view?.findViewById<TextView>(R.id.quick_fifty)?.setText("$50")
            view?.findViewById<TextView>(R.id.quick_onehundred)?.setText("$100")
            view?.findViewById<TextView>(R.id.quick_twohundredfifty)?.setText("$250")
            view?.findViewById<LinearLayout>(R.id.card_container)?.setVisibility(View.VISIBLE)
            view?.findViewById<LinearLayout>(R.id.cvv_container)?.setVisibility(View.VISIBLE)
        }

        fun callDeposit(view: View, validateInput: Boolean, cardInfo: Card?, bankAccount: BankAccount?, depositAmountFinal: Double?, cardFee: Double, presenter: WageringFundAmountPresenter, disposables: CompositeDisposable, activity: Activity?) {
            // When validateInput is false, nothing is built or sent.
            if (!validateInput) {
                return
            }
            val transaction = Transaction()
            // A card wins over a bank account. When both are given, the card guid and the typed
            // CVV are used and the bank account is ignored.
            cardInfo?.let { card ->
                transaction.accountFundingVehiclesGuid = card.guid
                transaction.cvv = view.findViewById<EditText>(R.id.cvv_input)?.text?.toString()
            }

            if ((cardInfo == null) && (bankAccount != null)) {
                transaction.accountFundingVehiclesGuid = bankAccount.guid
            }

            // A null amount leaves the Transaction's default amount unchanged.
            depositAmountFinal?.let { amount ->
                transaction.transactionAmount = amount
            }

            transaction.serviceFee = cardFee
            // The returned subscription goes into disposables, so the caller can dispose of it
            // with the screen.
            disposables.add(presenter.depositAmount(transaction))
        }

    }
}
