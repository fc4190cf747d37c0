/*
 * Runs a screen that either collects a new bank account or manages a saved one. The mode is set in
 * onAttach from the serialized "bankAccount" argument. onResume then builds one of three layouts:
 * the add form, a read-only edit view, or a reactivate panel for INACTIVE accounts. The single
 * bankAccount object is shared state: radio clicks set its type and getInputValues copies the form
 * into it. Button clicks go to the presenter, which is built with this fragment. validateInput,
 * getInputValues, closeDialog and the show*Dialog methods are public for callers outside the
 * class.
 */
package com.obvitra.wagering

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.obvitra.R
import com.obvitra.common.components.ActionDialogResponseListener
import com.obvitra.common.components.CustomActionDialog
import com.obvitra.common.components.CustomConfirmDialog
import com.obvitra.common.components.DialogResponseListener
import com.obvitra.user.UserController
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.BankAccountStatus
import com.obvitra.wagering.data.models.funding.BankAccountType
import com.obvitra.wagering.events.CancelFragment
import org.greenrobot.eventbus.EventBus

class WageringAddBankFragment : WageringBaseFragment(), ActionDialogResponseListener,
        DialogResponseListener {
    /**
     * True only when an existing account was passed in. setManageMode reads it to choose between
     * the add form and the manage layouts.
     */
    private var manageMode: Boolean = false
    /**
     * Mutable working copy. In add mode it starts as a blank BankAccount. In manage mode it is the
     * deserialized argument. getInputValues writes into it and returns this same instance.
     */
    private var bankAccount: BankAccount? = null
    private val presenter = WageringAddBankPresenter(this)
    private var removeDialog: CustomActionDialog? = null
    /**
     * The three confirm dialogs each pass this fragment as their listener, so they share
     * onDialogConfirm. closeDialog keeps them in separate fields to tell which one is showing.
     */
    private var confirmDeleteDialog: CustomConfirmDialog? = null
    private var confirmDeactivatedDialog: CustomConfirmDialog? = null
    private var confirmReactivatedDialog: CustomConfirmDialog? = null
    private var updateBankAccount: Boolean = false

    /**
     * Fields that validateInput marks "Required" when empty. The name field is absent because
     * getInputValues keeps the prefilled name when the user leaves it blank.
     */
    val requiredInputs = intArrayOf(
            R.id.routing_input,
            R.id.account_number_input,
            R.id.account_number_input_2
    )

    companion object {

        // Passing null, the default, opens the add flow. Passing an account opens manage mode. The
        // account is stored under the same "bankAccount" key that onAttach reads back.
        fun newInstance(bankAccount: BankAccount? = null): WageringAddBankFragment {
            val addBankFrag = WageringAddBankFragment()
            val bundle = Bundle()
            bundle.putSerializable("bankAccount", bankAccount)
            addBankFrag.arguments = bundle
            return addBankFrag
        }
    }

    /**
     * Resolves the mode before any view exists. A null argument creates a fresh BankAccount whose
     * nameOnAccount is the signed-in wagering account's name, if one is available. Any other value
     * is cast to BankAccount and turns on manageMode. If arguments are null, as they cannot be
     * through newInstance, bankAccount stays null and the add form is used.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            val account = it.get("bankAccount")
            if (account == null) {
                bankAccount = BankAccount()
                val wageringAccount = UserController.getInstance().userWageringAccount
                if (wageringAccount != null) {
                    bankAccount?.nameOnAccount = wageringAccount.name
                }

            } else {
                bankAccount = account as BankAccount
                manageMode = true
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wagering_add_bank, container, false)
    }

    /**
     * The layout is chosen here rather than in onCreateView because setManageMode works through
     * view?, which is only non-null once the view is created. It is reapplied on every resume.
     */
    override fun onResume() {
        super.onResume()
        setManageMode()
    }

    /**
     * Handles the remove dialog's three buttons. Cancel only dismisses the dialog. Deactivate and
     * delete pass the current bankAccount to the presenter and leave the dialog open, so
     * showDeletedDialog or showDeactivatedDialog dismiss it later.
     */
    override fun onAction(actionId: Int) {
        when (actionId) {
            REMOVE_CARD_CANCEL_BTN -> {
                removeDialog?.dismiss()
            }
            REMOVE_CARD_DEACTIVATE_BTN -> presenter.deactivateAccount(bankAccount)
            REMOVE_CARD_DELETE_BTN -> presenter.deleteAccount(bankAccount)
        }
    }

    override fun onDialogCancel() {}

    /**
     * Shared by every confirm dialog. It closes whichever dialog is showing, then casts the host
     * to WageringActivity to close all fragments. The cast throws if the host is any other
     * activity.
     */
    override fun onDialogConfirm() {
        closeDialog()
        (activity as WageringActivity).closeAllFragments()
    }

    /**
     * Builds "first five of institution/last four of account". getInputValues sets institutionName
     * to "Checking" or "Savings" just before calling this. So account "123456789" of type SAVINGS
     * gives "Savin/6789". A null part leaves that side empty, as in "/6789". Values at or under
     * the limit are kept whole.
     */
    private fun buildNickname(): String {
        val lastFour = if (bankAccount?.accountNumber == null) {
            ""
        } else if (bankAccount!!.accountNumber!!.length > 4) {
            bankAccount!!.accountNumber!!.substring(bankAccount!!.accountNumber!!.length - 4)
        } else {
            bankAccount!!.accountNumber
        }
        val firstFive = if (bankAccount?.institutionName == null) {
            ""
        } else if (bankAccount!!.institutionName!!.length > 5) {
            bankAccount!!.institutionName!!.substring(0, 5)
        } else {
            bankAccount!!.institutionName
        }
        return "$firstFive/$lastFour"
    }

    /**
     * Picks one of three layouts: add form when not in manage mode, reactivate panel when status
     * is INACTIVE, otherwise the read-only edit view. Manage mode with a null account sets no
     * layout at all.
     */
    private fun setManageMode() {
        if (manageMode) {
            if (bankAccount != null) {
                if (bankAccount!!.status == BankAccountStatus.INACTIVE) {
                    setReactivateAccountUI(bankAccount)
                } else {
                    setEditExistingUI(bankAccount)
                }
            }
        } else {
            setAddAccountUI()
        }
    }

    /**
     * Shows the saved account without letting it change. The radio listeners are attached, but
     * both buttons are then disabled, so the type cannot be changed. Name and routing are filled
     * from the account. All input fields are disabled.
     */
    private fun setEditExistingUI(bankAccount: BankAccount?) {

        bankAccount?.let { account ->
            view?.findViewById<AppCompatRadioButton>(R.id.account_type_checking_radio)
                    ?.setOnClickListener { onBankAccountTypeRadioClicked(it) }
            view?.findViewById<AppCompatRadioButton>(R.id.account_type_savings_radio)
                    ?.setOnClickListener { onBankAccountTypeRadioClicked(it) }
            // Any type other than SAVINGS, including null, shows as checking.
            if (account.bankAccountType == BankAccountType.SAVINGS) {
                view?.findViewById<AppCompatRadioButton>(R.id.account_type_checking_radio)
                        ?.isChecked = false
                view?.findViewById<AppCompatRadioButton>(R.id.account_type_savings_radio)
                        ?.isChecked = true
            } else {
                view?.findViewById<AppCompatRadioButton>(R.id.account_type_checking_radio)
                        ?.isChecked = true
                view?.findViewById<AppCompatRadioButton>(R.id.account_type_savings_radio)
                        ?.isChecked = false
            }
            view?.findViewById<AppCompatRadioButton>(R.id.account_type_checking_radio)?.isEnabled =
                    false
            view?.findViewById<AppCompatRadioButton>(R.id.account_type_savings_radio)?.isEnabled =
                    false

            view?.findViewById<EditText>(R.id.account_name_input)
                    ?.setText(bankAccount.nameOnAccount)
            view?.findViewById<EditText>(R.id.account_name_input)?.isEnabled = false

            view?.findViewById<EditText>(R.id.account_number_input)?.isEnabled = false
            view?.findViewById<EditText>(R.id.account_number_input_2)?.isEnabled = false

            view?.findViewById<EditText>(R.id.routing_input)?.setText(bankAccount.abaRoutingNumber)
            view?.findViewById<EditText>(R.id.routing_input)?.isEnabled = false

            view?.findViewById<Button>(R.id.continue_btn)?.setOnClickListener {
                presenter.goToConfirm(
                        updateBankAccount
                )
            }
            view?.findViewById<Button>(R.id.cancel_btn)
                    ?.setOnClickListener { EventBus.getDefault().post(CancelFragment()) }

            view?.findViewById<LinearLayout>(R.id.manage_bank_account_header_container)?.visibility =
                    View.VISIBLE
            view?.findViewById<ConstraintLayout>(R.id.add_account_header)?.visibility =
                    View.GONE

            // Masks the number in the header. For example, "000123456" shows as "****3456". A null
            // number shows as "****null".
            val fullNumber = account.accountNumber
            var lastFour: String? = null
            if (fullNumber != null) {
                lastFour = fullNumber.substring(fullNumber.length - 4)
            }
            view?.findViewById<TextView>(R.id.manage_bank_account_number_label)?.text =
                    "****$lastFour"
            view?.findViewById<TextView>(R.id.remove_deactivate_bank_btn)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.remove_deactivate_bank_btn)
                    ?.setOnClickListener { showRemoveDialog() }

            // The manage header is pinned below the back arrow here, while setAddAccountUI pins it
            // below the add header; each mode must set its own link because the other may have run
            // first.
            val constraintSet = ConstraintSet()
            constraintSet.clone(view?.findViewById<ConstraintLayout>(R.id.wagering_bank_account_container))
            constraintSet.connect(
                    R.id.manage_bank_account_header_container, ConstraintSet.TOP,
                    R.id.back_arrow_container, ConstraintSet.BOTTOM, 0
            )
            constraintSet.applyTo(view?.findViewById<ConstraintLayout>(R.id.wagering_bank_account_container))
        }
    }

    /**
     * Hides the entry form and helper text and shows the reactivate panel. Reactivate and delete
     * go straight to the presenter. Cancel asks WageringActivity to cancel the fragment instead of
     * posting CancelFragment as the other layouts do.
     */
    private fun setReactivateAccountUI(bankAccount: BankAccount?) {
        view?.findViewById<TextView>(R.id.manage_helper_txt)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.reactivate_account_container)?.visibility =
                View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.bank_info_container)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.add_bank_account_form)?.visibility = View.GONE

        view?.findViewById<LinearLayout>(R.id.manage_bank_account_header_container)?.visibility =
                View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.add_account_header)?.visibility = View.GONE

        val fullNumber = bankAccount?.accountNumber
        view?.findViewById<TextView>(R.id.manage_bank_account_number_label)?.text =
                "****${fullNumber?.substring(fullNumber.length - 4)}"

        view?.findViewById<Button>(R.id.reactivate_cancel_btn)
                ?.setOnClickListener { (activity as WageringActivity).cancelFragment() }
        view?.findViewById<Button>(R.id.reactivate_account_btn)
                ?.setOnClickListener { presenter.reactivateAccount(bankAccount) }
        view?.findViewById<TextView>(R.id.reactivate_delete_account_btn)
                ?.setOnClickListener { presenter.deleteAccount(bankAccount) }
    }

    /**
     * The account name is only a hint here. The real value comes from the default set in onAttach,
     * unless the user types one. The remove/deactivate link is hidden because there is nothing
     * saved to remove.
     */
    private fun setAddAccountUI() {
        val wageringAccount = UserController.getInstance().userWageringAccount
        if (wageringAccount != null) {
            view?.findViewById<EditText>(R.id.account_name_input)?.hint = wageringAccount.name
        }
        view?.findViewById<AppCompatRadioButton>(R.id.account_type_checking_radio)?.setOnClickListener { onBankAccountTypeRadioClicked(it) }
        view?.findViewById<AppCompatRadioButton>(R.id.account_type_savings_radio)
                ?.setOnClickListener { onBankAccountTypeRadioClicked(it) }
        view?.findViewById<Button>(R.id.continue_btn)?.setOnClickListener {
            presenter.goToConfirm(
                    updateBankAccount
            )
        }
        view?.findViewById<Button>(R.id.cancel_btn)
                ?.setOnClickListener { EventBus.getDefault().post(CancelFragment()) }

        view?.findViewById<LinearLayout>(R.id.manage_bank_account_header_container)?.visibility =
                View.GONE
        view?.findViewById<ConstraintLayout>(R.id.add_account_header)?.visibility = View.VISIBLE

        view?.findViewById<TextView>(R.id.remove_deactivate_bank_btn)?.visibility = View.GONE

        // Undoes the edit view's link by pinning the manage header under the add header.
        val constraintSet = ConstraintSet()
        constraintSet.clone(view?.findViewById<ConstraintLayout>(R.id.wagering_bank_account_container))
        constraintSet.connect(
                R.id.manage_bank_account_header_container, ConstraintSet.TOP,
                R.id.add_account_header, ConstraintSet.BOTTOM, 0
        )
        constraintSet.applyTo(view?.findViewById<ConstraintLayout>(R.id.wagering_bank_account_container))
    }

    /**
     * Each call builds a new dialog and replaces the reference. Each action button is mapped to an
     * id that onAction later receives.
     */
    private fun showRemoveDialog() {
        removeDialog = CustomActionDialog(
                activity as Activity,
                R.layout.dialog_remove_card_dialog, this
        )
                .setActionButton(R.id.remove_card_cancel_btn, REMOVE_CARD_CANCEL_BTN)
                .setActionButton(R.id.remove_card_deactivate_btn, REMOVE_CARD_DEACTIVATE_BTN)
                .setActionButton(R.id.remove_card_delete_btn, REMOVE_CARD_DELETE_BTN)
        removeDialog?.show()
    }

    /**
     * Dismisses only the first showing dialog, checked in order: deleted, deactivated,
     * reactivated, then remove. If two are showing, a second call is needed for the other.
     */
    fun closeDialog() {
        if (confirmDeleteDialog != null && confirmDeleteDialog!!.isShowing) {
            confirmDeleteDialog?.dismiss()
        } else if (confirmDeactivatedDialog != null && confirmDeactivatedDialog!!.isShowing) {
            confirmDeactivatedDialog?.dismiss()
        } else if (confirmReactivatedDialog != null && confirmReactivatedDialog!!.isShowing) {
            confirmReactivatedDialog?.dismiss()
        } else if (removeDialog != null && removeDialog!!.isShowing) {
            removeDialog?.dismiss()
        }
    }

    /**
     * Dismisses the remove dialog first, since this follows its delete action. If the fragment is
     * detached, `activity ?: return` exits before the field is replaced, so nothing is shown.
     */
    fun showDeletedDialog() {
        removeDialog?.dismiss()
        confirmDeleteDialog = CustomConfirmDialog(
                activity ?: return,
                R.layout.dialog_confirm_account_deleted, R.id.deleted_confirm_btn, 0, this
        )
        confirmDeleteDialog?.show()
    }

    fun showDeactivatedDialog() {
        removeDialog?.dismiss()
        confirmDeactivatedDialog = CustomConfirmDialog(
                activity ?: return,
                R.layout.dialog_confirm_account_deactivated, R.id.deactivated_confirm_btn, 0,
                this
        )
        confirmDeactivatedDialog?.show()
    }

    /**
     * Unlike the other two, this does not touch removeDialog. Reactivation starts from the
     * reactivate panel, not the remove dialog.
     */
    fun showReactivatedDialog() {
        confirmReactivatedDialog = CustomConfirmDialog(
                activity ?: return,
                R.layout.dialog_confirm_account_reactivated, R.id.reactivated_confirm_btn, 0, this
        )
        confirmReactivatedDialog?.show()
    }

    /**
     * Writes the chosen type into bankAccount only when the clicked button ends up checked. A
     * click that leaves a button unchecked changes nothing.
     */
    fun onBankAccountTypeRadioClicked(view: View) {
        if (view is RadioButton) {
            // Is the button now checked?
            val checked = view.isChecked

            // Check which radio button was clicked
            when (view.getId()) {
                R.id.account_type_checking_radio ->
                    if (checked) {
                        bankAccount?.bankAccountType = BankAccountType.CHECKING
                    }
                R.id.account_type_savings_radio ->
                    if (checked) {
                        bankAccount?.bankAccountType = BankAccountType.SAVINGS
                    }
            }
        }
    }

    /**
     * Validates in three stages, each running only if the earlier ones passed. The first marks
     * every empty required field. The second needs the two account entries to match. The third
     * needs a routing number of exactly nine characters. For example, routing "12345678" with
     * matching accounts fails only at the third stage, with that one error.
     */
    fun validateInput(): Boolean {
        var valid = true
        for (i in requiredInputs.indices) {
            val input = view?.findViewById<EditText>(requiredInputs[i])
            val length = input?.text?.length ?: 0
            if (length == 0) {
                setErrorOnField(requiredInputs[i], "Required")
                valid = false
            }
        }
        if (valid) {
            // The two fallbacks differ, so a field that cannot be read never counts as a match.
            val account = view?.findViewById<EditText>(R.id.account_number_input)?.text?.toString()
                    ?: "a"
            val account2 = view?.findViewById<EditText>(R.id.account_number_input_2)?.text?.toString()
                    ?: "b"
            if (!account.equals(account2)) {
                setErrorOnField(R.id.account_number_input_2, "Account numbers must match")
                valid = false
            }
        }
        if (valid) {
            val routingLength = view?.findViewById<EditText>(R.id.routing_input)?.text?.length ?: 0
            if (routingLength != 9) {
                setErrorOnField(R.id.routing_input, "Please enter a valid ABA routing number")
                return false
            }
        }

        return valid
    }

    /**
     * Copies the form into bankAccount and returns that same object, which is null only when no
     * account was set up. The name is overwritten only when non-empty. Account number and routing
     * are always overwritten.
     */
    fun getInputValues(): BankAccount? {
        if ((view?.findViewById<EditText>(R.id.account_name_input)?.text?.toString()?.length
                        ?: 0) > 0
        ) {
            bankAccount?.nameOnAccount =
                    view?.findViewById<EditText>(R.id.account_name_input)?.text?.toString()
        }
        bankAccount?.accountNumber =
                view?.findViewById<EditText>(R.id.account_number_input)?.text?.toString()
        bankAccount?.abaRoutingNumber =
                view?.findViewById<EditText>(R.id.routing_input)?.text?.toString()
        // institutionName is derived from the type, not entered. Any type other than CHECKING,
        // including null, becomes "Savings".
        if (bankAccount?.bankAccountType == BankAccountType.CHECKING) {
            bankAccount?.institutionName = "Checking"
        } else {
            bankAccount?.institutionName = "Savings"
        }
        // Must come after institutionName and accountNumber are set above, because buildNickname
        // reads both.
        bankAccount?.nickname = buildNickname()
        return bankAccount
    }
}
