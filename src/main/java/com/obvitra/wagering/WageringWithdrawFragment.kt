/*
 * Runs the screen for withdrawing money from the wagering balance. It shows the amount field, the
 * chosen bank account and the available balance, and hands the withdraw button to
 * WageringWithdrawPresenter, which checks the amount through getWithdrawAmount and availableFunds.
 * On the "uk" flavor the bank section is hidden and the amount is parsed from the field's text
 * into AmountUk. Otherwise onResume opens WageringSelectAccountFragment until
 * onBankAccountSelected stores a BankAccount. refreshUI needs the inflated view and is called
 * again by the presenter after a balance refresh, while confirming successDialog closes every
 * fragment through WageringActivity.
 */
package com.obvitra.wagering

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.blackcat.currencyedittext.CurrencyEditText
import com.obvitra.BuildConfig
import com.obvitra.CommonUIUtils
import com.obvitra.R
import com.obvitra.common.components.CustomConfirmDialog
import com.obvitra.common.components.DialogResponseListener
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.user.UserController
import com.obvitra.wagering.data.models.AmountUk
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Card
import java.util.Locale

class WageringWithdrawFragment: WageringBaseFragment(), DialogResponseListener, AccountSelectedListener {

    /**
     * Added to the entered amount for the total label and sent as serviceFee in the non-UK
     * transaction; nothing here changes it from 0.0.
     */
    var processingFee = 0.0
    /**
     * Stays null until refreshUI finds a balance; capping and validation treat null as 0.0, so any
     * positive amount is clamped down to zero.
     */
    var availableFunds: Double? = null
    private var bankAccount: BankAccount? = null
    var successDialog: CustomConfirmDialog? = null

    private val presenter = WageringWithdrawPresenter(this)

    /**
     * Built once per fragment, so the same picker instance is shown on every resume that still has
     * no bank account.
     */
    private val selectAccountFragment: WageringSelectAccountFragment = WageringSelectAccountFragment.newInstance(
        false,
        true,
        "Withdraw Funds",
        "Select which account you'd like to use."
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_wagering_withdraw_funds, container, false)
        // Sets the amount field's currency formatting to match the build flavor: UK pounds,
        // otherwise US dollars.
        if (BuildConfig.FLAVOR == "uk") {
            v.findViewById<com.blackcat.currencyedittext.CurrencyEditText>(R.id.withdraw_amount_view)?.configureViewForLocale(
                Locale.UK)
        } else {
            v.findViewById<com.blackcat.currencyedittext.CurrencyEditText>(R.id.withdraw_amount_view)?.configureViewForLocale(
                Locale.US)
        }


        // Only a confirm button id is passed; its press comes back to this fragment's
        // onDialogConfirm.
        successDialog = CustomConfirmDialog(
            activity = activity!!,
            layoutId = R.layout.dialog_withdrawal_success,
            confirmBtnId = R.id.success_confirm_btn,
            cancelBtnId = 0,
            listener = this
        )

        return v
    }

    override fun onResume() {
        super.onResume()
        // UK withdrawals take no bank account, so the picker is skipped and the screen is filled
        // right away.
        if (BuildConfig.FLAVOR == "uk") {
            refreshUI()
            view?.findViewById<LinearLayout>(R.id.bank_account_container)?.setVisibility(View.GONE)

        } else {


            // Each resume without an account shows the picker full screen; a choice returns
            // through onBankAccountSelected, and finishing without one reaches
            // onFinishFundingSelection.
            if (bankAccount == null) { // get them to pick a bank account
                selectAccountFragment.accountSelectedListener = this
                view?.findViewById<LinearLayout>(R.id.bank_account_container)?.setVisibility(View.VISIBLE)
                FullscreenFragment.show(
                    activity = activity!! as AppCompatActivity,
                    fragment = selectAccountFragment,
                    tag = null
                )
            } else {
                refreshUI()
            }
        }
    }

    override fun onCardSelected(card: Card) {
        super.onCardSelected(card)
    }

    override fun onBankAccountSelected(account: BankAccount) {
        // Once set, later onResume calls skip the picker and only refresh the screen.
        bankAccount = account
        // when this is called, we need to close the select account fragment
        selectAccountFragment.dismiss()
        refreshUI()
    }

    override fun onFinishFundingSelection() {
        // With no account chosen, nothing can be withdrawn, so the whole flow is closed instead of
        // leaving an empty form.
        if (bankAccount == null && activity != null) {
            (activity as WageringActivity).closeAllFragments()
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshUI() {
        // update the bank account info
        view?.findViewById<TextView>(R.id.bank_name_label)?.also {
            it.text = bankAccount?.institutionName
        }

        // Only the last four digits are shown, e.g. "123456789" becomes "****6789".
        val accountNumber = bankAccount?.accountNumber
        view?.findViewById<TextView>(R.id.account_number_label)?.also { lbl ->
            lbl.text ="****${accountNumber?.substring(accountNumber.length - 4)}"
        }

        // if there is a stored account then take the available funds from that
        UserController.instance.userWageringAccount?.also {
            // availableFunds changes only when both a wagering account and a balance exist;
            // otherwise it keeps its earlier value.
            UserController.instance.getUserAccountBalance()?.also { balance ->
                availableFunds = balance.availableBalance
                view?.findViewById<TextView>(R.id.available_balance_label)?.also {
                    it.text = CommonUIUtils.CURRENCY_FORMATTER.format(availableFunds ?: 0)
                }
            }
        }


        // keep the amount and total labels in sync with the entered amount, capped at the available funds
        view?.findViewById<com.blackcat.currencyedittext.CurrencyEditText>(R.id.withdraw_amount_view)?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                var withdrawAmount = getWithdrawAmount() ?: 0.0

                // Example: available 50.00 and typed 75.00 gives withdrawAmount 50.0, and the
                // field is rewritten to 5000 hundredths.
                if (withdrawAmount > (availableFunds ?: 0.0)) {
                    withdrawAmount = (availableFunds ?: 0.0)

                    view?.findViewById<com.blackcat.currencyedittext.CurrencyEditText>(R.id.withdraw_amount_view)?.also {
                        it.value = (100*withdrawAmount).toLong()
                    }
                }

                // The total is the amount plus processingFee, e.g. 50.00 with the 0.0 fee shows
                // 50.00 on both labels.
                if (withdrawAmount >= 0) {
                    view!!.findViewById<TextView>(R.id.withdraw_amount_label)?.also {
                            it.text = CommonUIUtils.CURRENCY_FORMATTER.format(withdrawAmount)
                    }
                    view!!.findViewById<TextView>(R.id.total_label)?.also {
                            it.text = CommonUIUtils.CURRENCY_FORMATTER.format(withdrawAmount + processingFee)
                    }
                }

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        view?.findViewById<com.blackcat.currencyedittext.CurrencyEditText>(R.id.withdraw_amount_view)?.setOnFocusChangeListener { view, hasFocus ->
            val editText = view as EditText
            if (hasFocus) {
                // Posting defers the move until after the framework's own focus handling, so the
                // caret lands at the end of the text.
                editText.post {
                    editText.setSelection(editText.text.length)
                }
            }
        }


        view?.findViewById<Button>(R.id.cancel_btn)?.setOnClickListener {
            (activity as WageringActivity).cancelFragment()
        }

        view?.findViewById<Button>(R.id.withdraw_funds_btn)?.setOnClickListener {
            // The UK path strips pound signs and commas from the text, e.g. "£1,250.00" becomes
            // 1250.0; text that cannot be parsed becomes 0.0, which validateWithdraw rejects.
            if (BuildConfig.FLAVOR == "uk") {
                var inputString = view?.findViewById<com.blackcat.currencyedittext.CurrencyEditText>(R.id.withdraw_amount_view)?.text.toString();
                inputString = inputString.replace("£|,".toRegex(), "");
                var floatValue = inputString.toDoubleOrNull() ?: 0.0;
                var amountUk = AmountUk(floatValue)
                println("amountUk: " + amountUk)
                presenter.withdrawUkFunds(bankAccount, amountUk)
            } else {
                // The non-UK presenter reads the amount itself through getWithdrawAmount.
                presenter.withdrawFunds(bankAccount)
            }
        }
    }

    /**
     * rawValue is in hundredths, e.g. 1250 returns 12.5; with no view it returns 0.0, so null is
     * never actually returned.
     */
    fun getWithdrawAmount(): Double? {
        val rawAmount = view?.findViewById<com.blackcat.currencyedittext.CurrencyEditText>(R.id.withdraw_amount_view)?.rawValue ?: 0

        return  rawAmount.toDouble() / 100
    }

    fun showSuccessDialog() {
        // The window token can be invalid when the response arrives after the activity has gone;
        // the exception is swallowed and no dialog appears.
        try {
            successDialog?.show()

        } catch (e: WindowManager.BadTokenException) {
            // no-op
        }

    }

    override fun onDialogConfirm() {
        // The confirm can arrive after the fragment has been detached, when there is no
        // WageringActivity to close fragments on.
        if (activity == null || !isAdded) {
            return
        }

        successDialog?.dismiss()
        (activity as WageringActivity).closeAllFragments()
    }

    override fun onDialogCancel() {
        // no-op
    }



    companion object {
        fun newInstance() = WageringWithdrawFragment()
    }
}
