/*
 * Drives a single screen that either adds a new payment card or manages an existing one, chosen by
 * whether a card was passed in the fragment arguments. In manage mode the passed card is drawn at
 * once, then fetched once through the presenter and redrawn; the card's status selects either an
 * edit form or a reactivate panel. One shared CreditCardNumberWatcher tracks the brand typed in
 * the number field, and the logo highlight, CVV length, validation and getInputValues all read it.
 * The presenter is handed this fragment and calls validateInput and getInputValues on continue.
 * Dialog buttons come back through onAction and onDialogConfirm.
 */
package com.obvitra.wagering

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.obvitra.R
import com.obvitra.common.components.ActionDialogResponseListener
import com.obvitra.common.components.CustomActionDialog
import com.obvitra.common.components.CustomConfirmDialog
import com.obvitra.common.components.DialogResponseListener
import com.obvitra.wagering.data.models.funding.Card
import com.obvitra.wagering.data.models.funding.CardBillingInfo
import com.obvitra.wagering.data.models.funding.CardStatus
import com.obvitra.wagering.data.models.funding.CardType
import com.obvitra.wagering.events.CancelFragment
import com.obvitra.wagering.utils.CreditCardNumberWatcher
import com.obvitra.wagering.utils.ExpirationWatcher
import com.obvitra.wagering.utils.MIN_CARD_LENGTH
import com.obvitra.wagering.utils.cards

import java.util.Calendar

import org.greenrobot.eventbus.EventBus

/**
 * Ids that showRemoveDialog attaches to the remove dialog's buttons and that onAction switches on.
 */
val REMOVE_CARD_CANCEL_BTN = 0
val REMOVE_CARD_DELETE_BTN = 2
val REMOVE_CARD_DEACTIVATE_BTN = 1

val requiredInputs = intArrayOf(
    R.id.address_input_1,
    R.id.city_input,
    R.id.expiration_input,
    R.id.cvv_input,
    R.id.card_number_input,
    R.id.first_name_input,
    R.id.last_name_input,
    R.id.zip_input
)

class WageringAddCardFragment : WageringBaseFragment(), ActionDialogResponseListener, DialogResponseListener {

    // Null until onAttach runs. After that it holds an empty Card in add mode or the passed card,
    // and later the fetched copy. getInputValues writes the form into this same object.
    private var cardInfo: Card? = null
    val presenter = WageringAddCardPresenter(this)

    // Set only in onAttach, when the arguments carry a card.
    private var manageMode = false
    // Stops setManageCardMode from fetching again on every onStart once a fetch has called back.
    private var cardLoaded = false
    // Set when the edit form is shown and passed to goToConfirm as its update flag.
    private var updateCard = false

    private  var removeDialog: CustomActionDialog? = null
    private var confirmDeleteDialog: CustomConfirmDialog? = null
    private var confirmDeactivatedDialog: CustomConfirmDialog? = null
    private var confirmReactivatedDialog: CustomConfirmDialog? = null

    // The number field updates this watcher's curCardType, and checkCvv, updateCardImage,
    // validateInput and getInputValues read it.
    private val cardNumberWatcher = CreditCardNumberWatcher()

    companion object {
        fun newInstance(cardInfo: Card? = null): WageringAddCardFragment =
            WageringAddCardFragment().apply {
                this.arguments = Bundle().apply {
                    putSerializable("cardInfo", cardInfo)
                }
            }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            // A missing or null entry means add mode with an empty Card; the return leaves
            // onAttach before manageMode is set.
            val cardInfo = it["cardInfo"] ?: run {
                this.cardInfo = Card()
                return
            }

            this.cardInfo = cardInfo as Card
            manageMode = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wagering_add_card, container, false)

        view?.findViewById<Button>(R.id.cancel_btn)?.setOnClickListener {
            EventBus.getDefault().post(CancelFragment())
        }

        // Each change refreshes the brand logos and the CVV limit from the type held by the shared
        // watcher.
        view?.findViewById<EditText>(R.id.card_number_input)?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateCardImage()
                checkCvv()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })

        view?.findViewById<EditText>(R.id.card_number_input)?.addTextChangedListener(cardNumberWatcher)
        view?.findViewById<EditText>(R.id.expiration_input)?.addTextChangedListener(ExpirationWatcher())

        val states = resources.getStringArray(R.array.states)

        view?.findViewById<AppCompatSpinner>(R.id.state_input_spinner)?.adapter = ArrayAdapter<String>(requireContext(), R.layout.wagering_states_spinner, states)
        view?.findViewById<Button>(R.id.continue_btn)?.setOnClickListener {
            presenter.goToConfirm(updateCard)
        }

        // The Discover logo is hidden
        view?.findViewById<ImageView>(R.id.discover_img)?.visibility = View.GONE
        return view
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the add or manage UI is reapplied when returning to this screen;
        // cardLoaded guards against a second fetch.
        setManageCardMode()
    }


    // Delete and deactivate leave the remove dialog open here; showDeletedDialog and
    // showDeactivatedDialog dismiss it when they run.
    override fun onAction(actionId: Int) {
        when(actionId) {
            REMOVE_CARD_CANCEL_BTN -> removeDialog?.dismiss()
            REMOVE_CARD_DEACTIVATE_BTN ->  {
                presenter.deactivateCard(cardInfo)
            }
            REMOVE_CARD_DELETE_BTN -> {
                presenter.deleteCard(cardInfo)
            }
        }


    }

    override fun onDialogCancel() { }

    // Confirming a result dialog closes the first open dialog and pops back to the root screen.
    override fun onDialogConfirm() {
        closeDialog()
        (activity as WageringActivity).closeAllFragments()
    }

    private fun checkCvv() {
        // AMEX gets a 4-digit CID limit; every other type, including no detected brand, gets a
        // 3-digit CVV limit. A new length filter only limits later input, so longer text already
        // in the field stays until validateInput rejects it.
        val selectedCardType = cardNumberWatcher.curCardType
        if(selectedCardType == CardType.AMEX) {
            view?.findViewById<EditText>(R.id.cvv_input)?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
            view?.findViewById<EditText>(R.id.cvv_input)?.hint = "CID (4 digits)"
        } else {
            view?.findViewById<EditText>(R.id.cvv_input)?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
            view?.findViewById<EditText>(R.id.cvv_input)?.hint = "CVV (3 digits)"
        }
    }


    private fun updateCardImage() {
        // strip whitespace from the entered number

        val cardNumberStr = requireView().findViewById<EditText>(R.id.card_number_input)?.text?.toString() ?: ""
        // For example, "4111 1111 1111" becomes 12 digits. Below MIN_CARD_LENGTH the logos are
        // left as they were.
        val digitString = Regex("\\s").replace(cardNumberStr,"")
        if(digitString.length < MIN_CARD_LENGTH) return

        // The detected brand's logo is shown fully opaque, and every other logo is dimmed to 40%.
        cards.forEach {
            val imgView = view?.findViewById<ImageView>(it.imgId)
            if(cardNumberWatcher.curCardType == it.type) {
                imgView?.alpha = 1.0f
            } else {
                imgView?.alpha = 0.4f
            }
        }
    }

    // Linear search of the spinner's items by exact string. Returns -1 when the state is not
    // listed or the view is gone.
    private fun getStateIndex(state: String): Int {
        val spinnerCount = view?.findViewById<AppCompatSpinner>(R.id.state_input_spinner)?.adapter?.count ?: 0
        for (i in 0 until spinnerCount) {
            if ((view?.findViewById<AppCompatSpinner>(R.id.state_input_spinner)?.getItemAtPosition(i) as String) == state) {
                return i
            }
        }
        return -1
    }

    private fun setManageCardMode() {
        if(!manageMode) {
            setAddCardUI()
            return
        }

        // if were are supposed to be in manage mode and we have card info we are in business

        val cardInfo = cardInfo ?: return
        // Draws from the argument card right away, so the fields are filled while the fetch runs.
        setManageCardUI(cardInfo)

        // if we already loaded the card do not load it again
        if(cardLoaded) return

        // The callback marks the fetch as done even when it yields null; a non-null result
        // replaces cardInfo and redraws the screen.
        presenter.getCard(cardInfo.guid) {
            cardLoaded = true

            it?.let {  card ->
                this.cardInfo = card
                setManageCardUI(card)
            }
        }
    }

    fun setManageCardUI(card: Card) {
        // INACTIVE cards get the reactivate panel; any other status gets the edit form.
        if(card.status == CardStatus.INACTIVE)
            setReactivateCardUI(card)
        else
            setEditExistingUI(card)
    }

    private fun setAddCardUI() {
       view?.findViewById<LinearLayout>(R.id.add_card_header_container)?.visibility = View.VISIBLE
       view?.findViewById<LinearLayout>(R.id.manage_card_header_container)?.visibility = View.GONE
       view?.findViewById<ConstraintLayout>(R.id.reactivate_card_container)?.visibility = View.GONE
       view?.findViewById<View>(R.id.card_info_inputs_container)?.visibility = View.VISIBLE
       view?.findViewById<TextView>(R.id.remove_card_txt)?.visibility = View.GONE

        // Clones the container's current constraints, so only the top edge of the inputs changes;
        // here it is anchored below the add-card label.
        val set =  ConstraintSet().apply {
            clone(requireView().findViewById<ConstraintLayout>(R.id.wagering_add_card_container))

            connect(
                    R.id.card_info_inputs_container,
                    ConstraintSet.TOP,
                    R.id.add_new_card_label_txt,
                    ConstraintSet.BOTTOM,
                    0
            )
        }

        set.applyTo(requireView().findViewById(R.id.wagering_add_card_container))
    }

    private fun setEditExistingUI(card: Card) {
        updateCard = true
        view?.findViewById<TextView>(R.id.manage_helper_txt)?.visibility = View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.reactivate_card_container)?.visibility = View.GONE
        view?.findViewById<View>(R.id.card_info_inputs_container)?.visibility = View.VISIBLE


        // The number and CVV fields are not filled from the card, so validateInput requires them
        // to be typed again before saving.
        view?.findViewById<EditText>(R.id.expiration_input)?.setText(card.cardExpirationDate)
        view?.findViewById<EditText>(R.id.first_name_input)?.setText(card.firstName)
        view?.findViewById<EditText>(R.id.last_name_input)?.setText(card.lastName)

        view?.findViewById<EditText>(R.id.address_input_1)?.setText(card.billingAddress?.street)
        view?.findViewById<EditText>(R.id.address_input_2)?.setText(card.billingAddress?.addressLine2)
        view?.findViewById<EditText>(R.id.city_input)?.setText(card.billingAddress?.city)

        val stateName = card.billingAddress?.state ?: ""
        view?.findViewById<AppCompatSpinner>(R.id.state_input_spinner)?.setSelection(getStateIndex(stateName))

        view?.findViewById<EditText>(R.id.zip_input)?.setText(card.billingAddress?.postalCode)

        view?.findViewById<TextView>(R.id.remove_card_txt)?.visibility = View.VISIBLE

        // These two calls read the watcher's type as it stands; the card's own type is copied into
        // the watcher only on the next line.
        updateCardImage()
        checkCvv()
        // Copying the card's type lets validateInput and getInputValues use it even if the number
        // field is never edited.
        cardNumberWatcher.curCardType = card.cardType

        requireView().findViewById<LinearLayout>(R.id.add_card_header_container)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.manage_card_header_container)?.run {
            visibility = View.VISIBLE
            findViewById<TextView>(R.id.card_name_label)?.text = card.getCardName()
            // Without a nickname, the number label keeps its layout text.
            card.nickname?.let {
                findViewById<TextView>(R.id.card_number_label)?.text = it
            }
        }

        view?.findViewById<Button>(R.id.continue_btn)?.text = "Save"

        view?.findViewById<TextView>(R.id.remove_card_txt)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.remove_card_txt)?.setOnClickListener {
            showRemoveDialog()
        }

        // In edit mode the inputs are anchored below the manager message instead of the add-card
        // label.
        val set = ConstraintSet().apply {
            clone(requireView().findViewById<ConstraintLayout>(R.id.wagering_add_card_container))

            connect(
                R.id.card_info_inputs_container,
                ConstraintSet.TOP,
                R.id.manager_message_txt,
                ConstraintSet.BOTTOM,
                0
            )
        }

        set.applyTo(requireView().findViewById(R.id.wagering_add_card_container))
    }

    // Hides the form and the add header. The panel's buttons act on the passed card directly.
    private fun setReactivateCardUI(card: Card) {
        view?.findViewById<TextView>(R.id.manage_helper_txt)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.reactivate_card_container)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.card_info_inputs_container)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.add_card_header_container)?.visibility = View.GONE

        requireView().findViewById<LinearLayout>(R.id.manage_card_header_container)?.run {
            findViewById<TextView>(R.id.card_name_label)?.text = card.getCardName()
            card.nickname?.let {
                findViewById<TextView>(R.id.card_number_label)?.text = it
            }
        }

        // Pops this screen off the back stack immediately.
        view?.findViewById<Button>(R.id.reactivate_cancel_btn)?.setOnClickListener {
            (activity as WageringActivity).cancelFragment()
        }

        view?.findViewById<Button>(R.id.reactivate_card_btn)?.setOnClickListener {
            presenter.reactivateCard(card)
        }

        view?.findViewById<TextView>(R.id.reactivate_delete_card_btn)?.setOnClickListener {
            // Deletes straight from the panel, with no remove dialog in between.
            presenter.deleteCard(card)
        }
    }

    // Joins up to five characters of the card name with the last four digits of the number. For
    // example, name "Mastercard" and number "1234567890123456" give "Maste/3456". A number of four
    // or fewer digits is used whole, and a null name or number contributes an empty part.
    private fun buildNickname(): String {
        val cardName = if((cardInfo?.getCardName()?.length ?: 0) > 5) cardInfo?.getCardName()?.substring(0,5) else  cardInfo?.getCardName() ?: ""
        val fullCardNumber = cardInfo?.cardNumber
        val cardNumber = when {
            fullCardNumber == null -> ""
            fullCardNumber.length <= 4 -> fullCardNumber
            else -> fullCardNumber.substring(fullCardNumber.length - 4)
        }

        return "$cardName/$cardNumber"
    }

    // Builds a new dialog on each call and keeps it in removeDialog, so onAction and the
    // show...Dialog methods can dismiss it.
    private fun showRemoveDialog() {
        removeDialog = CustomActionDialog(requireActivity(), R.layout.dialog_remove_card_dialog, this).apply {
            setActionButton(R.id.remove_card_cancel_btn, REMOVE_CARD_CANCEL_BTN)
            setActionButton(R.id.remove_card_deactivate_btn, REMOVE_CARD_DEACTIVATE_BTN)
            setActionButton(R.id.remove_card_delete_btn, REMOVE_CARD_DELETE_BTN)
        }
        removeDialog?.show()
    }

    // Dismisses only the first dialog found showing, checked in the order delete, deactivated,
    // reactivated, remove. A second call closes the next open dialog.
    fun closeDialog() {
        confirmDeleteDialog?.let {
            if(it.isShowing) {
                it.dismiss()
                return
            }
        }

        confirmDeactivatedDialog?.let {
            if(it.isShowing) {
                it.dismiss()
                return@closeDialog
            }
        }

        confirmReactivatedDialog?.let {
            if(it.isShowing) {
                it.dismiss()
                return@closeDialog
            }
        }

        removeDialog?.let {
            if(it.isShowing) {
                it.dismiss()
                return@closeDialog
            }
        }

    }

    fun showDeletedDialog() {
        removeDialog?.dismiss()
        // With no attached activity nothing is shown, although the remove dialog has already been
        // dismissed.
        confirmDeleteDialog =  CustomConfirmDialog(activity ?: return, R.layout.dialog_confirm_card_deleted, R.id.deleted_confirm_btn, 0,  this)
        confirmDeleteDialog?.show()
    }

    fun showDeactivatedDialog() {
        removeDialog?.dismiss()
        confirmDeactivatedDialog = CustomConfirmDialog(activity ?: return,R.layout.dialog_confirm_card_deactivated, R.id.deactivated_confirm_btn, 0, this)
        confirmDeactivatedDialog?.show()
    }

    fun showReactivatedDialog() {
        // Leaves removeDialog untouched, because reactivation starts from the panel button and not
        // from that dialog.
        confirmReactivatedDialog = CustomConfirmDialog(activity ?: return, R.layout.dialog_confirm_card_reactivated, R.id.reactivated_confirm_btn, 0, this)

        confirmReactivatedDialog?.show()
    }

    // Checks run in stages: required fields, card number, expiry, then CVV. Each stage after the
    // first runs only if all earlier ones passed, so the first stage can flag several fields but
    // each later stage flags at most one.
    fun validateInput(): Boolean {
        var valid = true

        requiredInputs.forEach{ id ->
            val view = view?.findViewById<EditText>(id)

            // Fields missing from the layout are skipped rather than failed.
            if(view != null
                    && (view.text?.length ?: 0) == 0) {
                setErrorOnField(id, "Required")
                valid = false
            }

        }

        if(valid) {
            val digitString = requireView().findViewById<EditText>(R.id.card_number_input)?.text?.run { Regex("\\s").replace(this, "")} ?: ""

            var foundCard = false
            // Passes if any brand's regex matches somewhere in the digits; contains accepts a
            // partial match, not only the whole string.
            cards.forEach {
                if(digitString.contains(it.regex)) foundCard = true
            }

            if(!foundCard) {
                valid = false
                setErrorOnField(R.id.card_number_input, "Valid credit card is required")
            }
        }

        if(valid) {

            // Expects MM/YY. For example, "07/29" gives month 7 and year 2029, and the year must
            // lie between this year and this year plus 100. Only the year is compared with today,
            // so an earlier month of the current year still passes. Non-numeric parts become 0,
            // and month 0 always fails.
            val date = requireView().findViewById<EditText>(R.id.expiration_input)?.text?.split('/')

            // make sure we're getting valid input for mm/yy
            if(date == null || date.size != 2) {
                valid = false
                setErrorOnField(R.id.expiration_input, "Valid expiration required")
            }
            else {
                val monthNum = date[0].toIntOrNull() ?: 0
                val current = Calendar.getInstance()
                val curYear = current.get(Calendar.YEAR)
                val century = 100
                val yearNum = (date[1].toIntOrNull() ?: 0) + 2000 // add century

                val monthValid = monthNum in 1..12
                val yearValid = curYear <= yearNum && (yearNum <= curYear + century)

                valid = yearValid && monthValid

                if(!valid) {
                    setErrorOnField(R.id.expiration_input, "Valid expiration required")
                }
            }

        }

        // if the card numbers are ok check the cvv
        if(valid) {
            // Checks length only. The required length follows the watcher's type, 4 for AMEX and 3
            // otherwise, which matches checkCvv.
            val cvv = requireView().findViewById<EditText>(R.id.cvv_input)?.text ?: ""

            if(cardNumberWatcher.curCardType == CardType.AMEX) {
                if(cvv.length != 4) {
                    valid = false
                    setErrorOnField(R.id.cvv_input, "Valid CID number required")
                }
            }
            else if(cvv.length != 3) {
                valid = false
                setErrorOnField(R.id.cvv_input, "Valid CVV number required")
            }
        }

        return valid
    }

    // Writes the form into cardInfo itself and returns that same object. It returns null only if
    // onAttach never set cardInfo.
    fun getInputValues() : Card? {
        cardInfo?.nameOnAccount = ""
        cardInfo?.firstName = requireView().findViewById<EditText>(R.id.first_name_input).text.toString()
        cardInfo?.lastName = requireView().findViewById<EditText>(R.id.last_name_input).text.toString()

        requireView().findViewById<EditText>(R.id.card_number_input)?.text?.let {
            // Stored without spaces, so "4111 1111" becomes "41111111".
            cardInfo?.cardNumber = Regex("\\s").replace(it.toString(), "")
        }
        requireView().findViewById<EditText>(R.id.expiration_input)?.text?.let {
            cardInfo?.cardExpirationDate = it.toString()
        }
        requireView().findViewById<EditText>(R.id.cvv_input)?.text?.let {
            cardInfo?.cvv = it.toString()
        }

        // NOCARD when the watcher has detected no brand.
        cardInfo?.cardType = cardNumberWatcher.curCardType ?: CardType.NOCARD

        // This is optional so i need to use multiple null checks
        val address1 = requireView().findViewById<EditText>(R.id.address_input_1)?.text?.toString()
        val address2 = requireView().findViewById<EditText>(R.id.address_input_2)?.text?.toString()
        val city  = requireView().findViewById<EditText>(R.id.city_input)?.text?.toString()
        // The state comes from the spinner's selected item text, not from a typed field.
        val state  = requireView().findViewById<AppCompatSpinner>(R.id.state_input_spinner)?.selectedItem?.toString()
        val zip = requireView().findViewById<EditText>(R.id.zip_input)?.text?.toString()
        val addressInfo = CardBillingInfo(address1, address2, city, state, zip)
        cardInfo?.billingAddress= addressInfo

        // Built after cardNumber was updated above, so the nickname's last four digits come from
        // the typed number.
        cardInfo?.nickname = buildNickname()

        return cardInfo
    }
}
