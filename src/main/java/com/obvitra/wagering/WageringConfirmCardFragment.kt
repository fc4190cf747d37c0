/*
 * Shows a review of a card entered in an earlier step and then adds it as a new card or updates an
 * existing one. newInstance packs the card and an update flag into the arguments, onAttach reads
 * them back, and onStart fills the review text views through refreshUI. The save button hands the
 * card to the presenter, which later calls back into showNextSteps after an add or showCardUpdated
 * after an update. The next-steps buttons and the success dialog move on through WageringActivity.
 */
package com.obvitra.wagering

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.obvitra.R
import com.obvitra.common.components.CustomConfirmDialog
import com.obvitra.common.components.DialogResponseListener
import com.obvitra.wagering.data.models.funding.Card
import com.obvitra.wagering.data.models.funding.CardType

/**
 * Wagering Manage Funding: Add Card -> Confirm Card UI step
 */
class WageringConfirmCardFragment : WageringBaseFragment(), DialogResponseListener {
	//Core
	val presenter = WageringConfirmCardPresenter(this)
    /**
     * Set only in onAttach from the arguments. If the key is absent it stays null and the save
     * button does nothing.
     */
    var cardInfo: Card? = null
	var successDialog: CustomConfirmDialog? = null
	/**
	 * Chooses presenter.updateCard over addCard on save. It stays false when the argument is
	 * missing.
	 */
	var updateCard = false

	override fun onAttach(context: Context) {
		super.onAttach(context)

		// Reading the arguments here sets both fields before onCreateView and onStart use them.
		// The nullable casts let a missing key leave the defaults in place.
		arguments?.let {
			(it.get("cardInfo") as Card?)?.let { cardInfo -> this.cardInfo = cardInfo }
			(it.get("updateCard") as Boolean?)?.let { updatecard -> this.updateCard = updatecard }
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Inflate the layout for this fragment
		val view = inflater.inflate(R.layout.fragment_wagering_card_confirm, container, false)

		// Setup button click events
		view?.findViewById<Button?>(R.id.review_edit_btn)?.setOnClickListener {
			(activity as WageringActivity).supportFragmentManager.popBackStack()
		}

		// The save button only starts the request. The screen changes later, when the presenter
		// calls showNextSteps or showCardUpdated.
		view?.findViewById<Button?>(R.id.review_save_btn)?.setOnClickListener {
			cardInfo?.let {
				if (updateCard) {
					presenter.updateCard(it)
				} else {
					presenter.addCard(it)
				}
			}
		}

		view?.findViewById<Button?>(R.id.next_steps_close_btn)?.setOnClickListener {
			(activity as WageringActivity).closeAllFragments()
		}

		view?.findViewById<Button?>(R.id.add_card_btn)?.setOnClickListener {
			(activity as WageringActivity).loadNextFragment(
				WageringManageFundingFragment.newInstance(), false, true
			)
		}

		view?.findViewById<Button?>(R.id.add_funds_btn)?.setOnClickListener {
			(activity as WageringActivity).loadNextFragment(
				WageringFundAmountFragment.newInstance(), false, true
			)
		}

		view?.findViewById<Button?>(R.id.go_to_my_funds_btn)?.setOnClickListener {
			(activity as WageringActivity).loadNextFragment(
				WageringMainFragment.newInstance(), false, true
			)
		}

		return view
	}

	/**
	 * refreshUI needs requireView, so it must run after onCreateView has returned a view, which
	 * onStart guarantees.
	 */
	override fun onStart() {
		//Called after onCreate (fragment active, but not interactive)
		super.onStart()

		// Refresh UI display
		refreshUI()
	}

	override fun onDialogCancel() {
		successDialog?.dismiss()
	}

	/**
	 * Confirming dismisses the dialog and leaves the whole wagering flow. Cancelling in
	 * onDialogCancel only dismisses it.
	 */
	override fun onDialogConfirm() {
		successDialog?.dismiss()
		(activity as WageringActivity).closeAllFragments()
	}

	private fun refreshUI() {
		// Update card info
		requireView().findViewById<TextView?>(R.id.review_card_name_txt)?.text = "${cardInfo?.firstName} ${cardInfo?.lastName}"
		// Any other cardType, including a null card or type, shows "Invalid Card".
		requireView().findViewById<TextView?>(R.id.review_card_type_txt)?.text = when (cardInfo?.cardType) {
			CardType.VISA -> "Visa"
			CardType.MASTERCARD -> "Mastercard"
			CardType.AMEX -> "American Express"
			CardType.DISCOVER -> "Discover"
			else -> "Invalid Card"
		}
		// Groups the number in fours, so "1234567812345678" becomes "1234 5678 1234 5678". A
		// length that is not a multiple of four leaves a shorter last group.
		requireView().findViewById<TextView?>(R.id.review_card_number_txt)?.text = cardInfo?.cardNumber?.chunked(4)?.joinToString(" ")
		requireView().findViewById<TextView?>(R.id.review_exp_date_txt)?.text = cardInfo?.cardExpirationDate
		requireView().findViewById<TextView?>(R.id.review_cvv_txt)?.text = cardInfo?.cvv

		// Update billing info
		var billingInfo = "" +
			"${cardInfo?.firstName} ${cardInfo?.lastName}" + '\n' +
			"${cardInfo?.billingAddress?.street}" + '\n'
		// Adds the second address line only when it is non-empty, so no blank line appears. A null
		// value makes the comparison false.
		if (cardInfo?.billingAddress?.addressLine2?.isNotEmpty() == true) {
			billingInfo += cardInfo?.billingAddress?.addressLine2 + '\n'
		}
		// Ends with lines such as "Springfield, IL" and then the postal code.
		billingInfo += "${cardInfo?.billingAddress?.city}, ${cardInfo?.billingAddress?.state}" + '\n' +
				cardInfo?.billingAddress?.postalCode
		requireView().findViewById<TextView?>(R.id.review_billing_info_txt)?.text = billingInfo

	}

	/**
	 * Swaps sections inside the same layout instead of loading a new fragment. The presenter calls
	 * this after a successful add.
	 */
	fun showNextSteps() {
		// Hide card confirm section
		view?.findViewById<View?>(R.id.wagering_confirm_card)?.visibility = View.GONE

		// Show next steps section
		view?.findViewById<View?>(R.id.wagering_next_steps)?.visibility = View.VISIBLE
	}

	/**
	 * Returns without showing anything if the fragment has no activity. Passing this as the
	 * listener routes the dialog's buttons to onDialogConfirm and onDialogCancel.
	 */
	fun showCardUpdated() {
		// Show success dialog box
		successDialog = CustomConfirmDialog(activity ?: return, R.layout.dialog_card_update_success, R.id.success_confirm_btn, 0, this)
		successDialog?.show()
	}

	/**
	 * The only shown way to supply the card. Both values are stored with putSerializable under the
	 * same keys that onAttach reads.
	 */
	companion object {
		fun newInstance(cardInfo: Card, updateCard: Boolean
		) = WageringConfirmCardFragment().apply {
			arguments = Bundle().apply {
				putSerializable("cardInfo", cardInfo)
				putSerializable("updateCard", updateCard)
			}
		}
	}
}
