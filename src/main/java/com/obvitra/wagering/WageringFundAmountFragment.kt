/*
 * Lets the user enter a deposit amount and pay it from a chosen card or bank account. onCreateView
 * fetches app settings and only then wires up the amount field, the quick-amount buttons and the
 * deposit button. In the "us" flavor it also opens an account picker, whose callbacks store the
 * choice in cardInfo or bankAccount and call refreshUI. refreshUI works out cardFee and the CVV
 * rules from that choice, and the amount field's watcher reads cardFee to show the fee and the
 * total. The deposit button validates the form per flavor and passes the result, amount, fee and
 * account to WageringMainUIUUtils.callDeposit.
 */
package com.obvitra.wagering

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.blackcat.currencyedittext.CurrencyEditText
import com.obvitra.AppSettings
import com.obvitra.BuildConfig
import com.obvitra.R
import com.obvitra.WageringMainUIUUtils
import com.obvitra.common.ActivityUtils
import com.obvitra.common.components.CustomConfirmDialog
import com.obvitra.common.components.DialogResponseListener
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Card
import com.obvitra.wagering.data.models.funding.CardType
import com.obvitra.wagering.events.CancelFragment

import io.reactivex.disposables.CompositeDisposable

import com.obvitra.CommonUIUtils

import org.greenrobot.eventbus.EventBus

class WageringFundAmountFragment: WageringBaseFragment(), DialogResponseListener, AccountSelectedListener {
    val presenter: WageringFundAmountPresenter = WageringFundAmountPresenter(this)
    var cardInfo: Card? = null
    var bankAccount: BankAccount? = null
    /**
     * Amount in currency units, worked out as rawValue / 100. The watcher, the focus listener and
     * validateUkInput all rewrite it, and it stays null until one of them runs.
     */
    var depositAmountFinal: Double? = null
    /**
     * Added to the displayed total. It is set from AppSettings when a card is chosen and reset to
     * 0.0 when a bank account is chosen.
     */
    var cardFee = 0.0
    var successDialog: CustomConfirmDialog? = null
    /**
     * Lets refreshUI write the 10.00 default only once, so later refreshes, such as from onResume,
     * keep the amount the user entered.
     */
    var initializedDepositAmount: Boolean = false

    val disposables = CompositeDisposable()

    /**
     * Created along with the fragment and reused: onCreateView shows it, and the selection
     * callbacks dismiss it.
     */
    private val selectAccountFragment =
        WageringSelectAccountFragment.newInstance(true, true, "Add Funds", "Select which account you'd like to use.")

    companion object {
        fun newInstance() = WageringFundAmountFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wagering_fund_amount, container, false)

        // initializeView runs only when the settings fetch succeeds, because the card fee comes
        // from AppSettings. On failure the fragment is popped and an error is shown.
        AppSettings.fetchAppSettings(resultCallback = { isSuccess ->
            if (isSuccess) {
                initializeView(view)
            } else {
                fragmentManager?.popBackStack()
                ActivityUtils.showError(context,
                    "There was an error fetching financial settings. " +
                            "Please contact support@company.example")
            }
        })

        // In the "us" build the account picker opens only when neither a card nor a bank account
        // is set yet.
        if (BuildConfig.FLAVOR == "us" && bankAccount == null && cardInfo == null) {
            selectAccountFragment.accountSelectedListener = this
            FullscreenFragment.show(activity as AppCompatActivity, selectAccountFragment, null)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the account-dependent labels when the user returns with a selection already
        // made; with nothing chosen there is nothing to show.
        if (bankAccount != null || cardInfo != null) refreshUI(view)
    }

    override fun onStop() {
        super.onStop()
        disposables.dispose()
    }

    private fun initializeView(view: View) {
        view.apply {
            WageringMainUIUUtils.addFundUIChanges(this)
            val desired_amount_textview = findViewById<CurrencyEditText>(R.id.desired_amount_textview)
            // IMPORTANT: Currency text edit behavior

            // Updating the displayed amount after the CurrencyText updates the textview
            desired_amount_textview.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    // rawValue is read as hundredths, so 2550 gives 25.5.
                    depositAmountFinal = desired_amount_textview.rawValue / 100.0

                    depositAmountFinal?.let {
                        // Typing 600.00 gives 600.0, so the text is reset to 500.00. That setText
                        // fires this watcher again with 500.0, which takes the else branch and
                        // updates the labels.
                        if (it > 500.0) {
                            // Block user from entering more than $500, just auto cap it
                            desired_amount_textview.setText("500.00")
                        } else {
                            // Update the UI in realtime
                            findViewById<TextView>(R.id.deposit_amount_label)?.text = desired_amount_textview.text
                            findViewById<TextView>(R.id.card_fee_label)?.text = CommonUIUtils.CURRENCY_FORMATTER.format(cardFee)
                            // With 25.00 entered and a card fee of 1.50, the total shows 26.50
                            // formatted. For a bank account cardFee is 0.0, so the total equals
                            // the amount.
                            findViewById<TextView>(R.id.total_label)?.text = CommonUIUtils.CURRENCY_FORMATTER.format((it + cardFee))
                        }
                    }
                }
            })

            // Focus change listener for the amount field
            desired_amount_textview?.setOnFocusChangeListener { view, hasFocus ->
                val castedView = view as EditText
                if (hasFocus) { // Focusing, move the cursor to the end of the text
                    // post runs the cursor move after the current focus handling has finished.
                    castedView.post {
                        castedView.setSelection(castedView.text.length)
                    }
                } else { // Unfocusing, enforce the $10 minimum
                    val enteredAmount = desired_amount_textview.rawValue / 100.0
                    depositAmountFinal = enteredAmount
                    // Leaving the field at 7.00 rewrites it to 10.00, and the watcher then sets
                    // depositAmountFinal to 10.0.
                    if (enteredAmount < 10.0) {
                        desired_amount_textview.setText("10.00")
                    }
                }
            }

            findViewById<View>(R.id.quick_twentyfive).setOnClickListener {
                desired_amount_textview.setText("25.00")
            }

            findViewById<View>(R.id.quick_fifty).setOnClickListener {
                desired_amount_textview.setText("50.00")
            }

            findViewById<View>(R.id.quick_onehundred).setOnClickListener {
                desired_amount_textview.setText("100.00")
            }

            findViewById<View>(R.id.quick_twohundredfifty).setOnClickListener {
                desired_amount_textview.setText("250.00")
            }

            findViewById<View>(R.id.quick_other).setOnClickListener {
                // This button has no preset amount; focusing the field sends the user through the
                // focus listener, which moves the cursor to the end.
                desired_amount_textview.requestFocus()
            }

            findViewById<View>(R.id.deposit_funds_btn).setOnClickListener {
                // The "uk" build checks the UK amount rules; every other build runs validateInput.
                val formIsValid = if (BuildConfig.FLAVOR == "uk") {
                    // A false result also puts the minimum-amount error on the amount field. This
                    // branch does no CVV check.
                    validateUkInput().also {
                        if (!it) { setErrorOnField(R.id.desired_amount_textview, "Minimum is £5, Please enter a different amount.") }
                    }
                } else validateInput()


                // callDeposit is called even when the form is invalid; it gets the validity flag
                // along with the current account, amount and fee.
                WageringMainUIUUtils.callDeposit(view, formIsValid, cardInfo, bankAccount, depositAmountFinal,
                        cardFee, presenter, disposables, activity)
            }

            // Cancelling is posted on the EventBus rather than handled here.
            findViewById<View>(R.id.cancel_btn).setOnClickListener { EventBus.getDefault().post(CancelFragment()) }

            // Runs after the watcher is registered, so when it writes the first 10.00 default, the
            // watcher fills in the amount, fee and total labels.
            refreshUI(view)

            // Created last, so successDialog stays null, and showSuccessDialog does nothing, until
            // settings have loaded. A confirm comes back through onDialogConfirm on this fragment.
            successDialog = CustomConfirmDialog(activity as Activity, R.layout.dialog_funding_success,
                R.id.success_confirm_btn, 0, this@WageringFundAmountFragment)
        }
    }


    override fun onCardSelected(card: Card) {
        cardInfo = card
        // The picker is dismissed before refreshUI applies the card fee and the CVV length rules.
        selectAccountFragment.dismiss()
        refreshUI(view)
    }

    override fun onBankAccountSelected(account: BankAccount) {
        bankAccount = account
        // The picker is dismissed before refreshUI hides the card-only rows and sets the fee to
        // 0.0.
        selectAccountFragment.dismiss()
        refreshUI(view)
    }

    override fun onFinishFundingSelection() {
        // Close wagering if they exit out of funding page
        if (bankAccount == null && cardInfo == null && activity != null) (activity as WageringActivity).closeAllFragments()
    }

    override fun onDialogConfirm() {
        // The isAdded check keeps the cast and closeAllFragments from running once the fragment
        // has been detached.
        if (activity != null && isAdded) {
            successDialog?.dismiss()
            (activity as WageringActivity).closeAllFragments()
        }
    }

    override fun onDialogCancel() {
    }

    private fun refreshUI(view: View?) {
        // The card name is written first, even when it is null; if a bank account is set, the
        // institution name overwrites it below.
        view?.findViewById<TextView>(R.id.card_name_label)?.apply {
            text = cardInfo?.getCardName()
        }
        // If they have selected a card ui
        cardInfo?.let {
            // The fee is set whenever a card is present, but the fee row and the CVV field only
            // appear when the card has a nickname.
            cardFee = AppSettings.getCardServiceFee()
            it.nickname?.let { cardNickname ->
                view?.findViewById<TextView>(R.id.card_number_label)?.text = cardNickname
                view?.findViewById<LinearLayout>(R.id.card_fee_row)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.cvv_container)?.visibility = View.VISIBLE
                // AMEX cards get the CID label and a four-digit limit; every other type gets three
                // digits. These match the lengths validateInput checks.
                when (it.cardType) {
                    CardType.AMEX -> {
                        requireView().findViewById<TextView>(R.id.cvv_input_label)?.text = "CID (4 digits)"
                        requireView().findViewById<EditText>(R.id.cvv_input)?.filters = arrayOf(InputFilter.LengthFilter(4))
                    }
                    else -> {
                        requireView().findViewById<TextView>(R.id.cvv_input_label)?.text = "CVV (3 digits)"
                        requireView().findViewById<EditText>(R.id.cvv_input)?.filters = arrayOf(InputFilter.LengthFilter(3))
                    }
                }
            }
        }

        // If they have selected a bank account UI
        bankAccount?.let { bank ->
            cardFee = 0.0
            // This block runs after the card block, so if both are set the bank account wins: the
            // fee is 0.0 and the card rows are hidden.
            view?.findViewById<LinearLayout>(R.id.cvv_container)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.card_fee_row)?.visibility = View.GONE

            bank.accountNumber?.let {
                view?.findViewById<TextView>(R.id.card_number_label)?.apply {
                    // Masks all but the last four digits, so 12345678 shows as ****5678.
                    text = "****${it.substring(it.length - 4)}"
                }
            }

            bank.institutionName?.let {
                view?.findViewById<TextView>(R.id.card_name_label)?.apply {
                    text = it
                }
            }
        }

        // Fires on the first refresh that has any account chosen; setting the text also runs the
        // amount watcher.
        if ((cardInfo != null || bankAccount != null) && !initializedDepositAmount) {
            initializedDepositAmount = true
            view?.findViewById<CurrencyEditText>(R.id.desired_amount_textview)?.setText("10.00")
        }
    }

    /** Validates UK input
     * @Returns true if valid input, false otherwise
     * **/
    private fun validateUkInput(): Boolean {
        // Reads hundredths the same way as the watcher, so 499 gives 4.99 and fails the £5 check,
        // while exactly 5.0 passes.
        depositAmountFinal = ((view?.findViewById<CurrencyEditText>(R.id.desired_amount_textview)?.rawValue!!).toDouble()) / 100
        println("depositAmountFinal: $depositAmountFinal")
        return (depositAmountFinal == null) || (depositAmountFinal!! >= 5)
    }

    /**
     * Validates US input
     * @Returns true if input is valid, false otherwise.
     */
    private fun validateInput(): Boolean {
        val cvvInput = requireView().findViewById<EditText>(R.id.cvv_input)?.text?.toString()
        // With no card chosen, as when paying by bank account, the ?: true makes the form valid. A
        // missing CVV field gives a null length, which fails the comparison.
        return cardInfo?.let {
            if (it.cardType == CardType.AMEX) {
                (cvvInput?.length == 4).also { valid ->
                    if (!valid) setErrorOnField(R.id.cvv_input, "Valid CID number required")
                }
            } else {
                (cvvInput?.length == 3).also { valid ->
                    if (!valid) setErrorOnField(R.id.cvv_input, "Valid CVV number required")
                }
            }
        } ?: true
    }

    fun showSuccessDialog() {
        try {
            // BadTokenException is swallowed, so showing the dialog after the activity's window is
            // gone does nothing instead of crashing.
            successDialog?.show()
        } catch (e: WindowManager.BadTokenException) {}
    }

}
