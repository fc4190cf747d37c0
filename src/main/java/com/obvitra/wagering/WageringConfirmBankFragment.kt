/*
 * Shows a review of one bank account passed in through the arguments and lets the user save it.
 * The presenter sends it as a new or an updated account, and after a successful add it calls
 * showNextSteps to swap the review panel for a next-steps panel in the same layout. onAttach reads
 * the arguments into bankInfo and update, onCreateView wires the buttons, and onStart fills the
 * text fields. Most buttons cast the host to WageringActivity, so the fragment expects to run
 * inside one.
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
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.events.CancelFragment

import org.greenrobot.eventbus.EventBus

class WageringConfirmBankFragment : WageringBaseFragment() {
    /**
     * Built with this fragment so it can call showNextSteps and reach the host activity when the
     * request ends.
     */
    val presenter: WageringConfirmBankPresenter = WageringConfirmBankPresenter(this)

    /**
     * Stays null until onAttach reads the arguments; while it is null, save does nothing and the
     * review fields show empty text.
     */
    var bankInfo: BankAccount? = null

    var update: Boolean = false

    companion object {
        fun newInstance(bankInfo: BankAccount, update: Boolean = false): WageringConfirmBankFragment {
            return WageringConfirmBankFragment().apply {
                arguments = Bundle().apply {
                    // The keys written here must match the ones onAttach reads back.
                    putSerializable("bankInfo", bankInfo)
                    putBoolean("update", update)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        arguments?.let {
            it.get("bankInfo")?.let { info -> bankInfo = info as BankAccount }
            it.get("update")?.let { value -> update = value as Boolean }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(R.layout.fragment_wagering_confirm_bank, container, false)

        contentView?.findViewById<Button>(R.id.review_cancel_btn)?.setOnClickListener {
            EventBus.getDefault().post(CancelFragment())
        }

        contentView?.findViewById<Button>(R.id.review_edit_btn)?.setOnClickListener {
            (activity as WageringActivity).supportFragmentManager.popBackStackImmediate()
        }

        contentView?.findViewById<Button>(R.id.review_save_btn)?.setOnClickListener {
            bankInfo?.let {
                // Only the add path leads to the next-steps panel; an update that succeeds leaves
                // this review screen showing.
                if (update) {
                    presenter.updateAccount(it)
                } else {
                    presenter.addAccount(it)
                }
            }
        }

        contentView?.findViewById<Button>(R.id.next_steps_close_btn)?.setOnClickListener {
            (activity as WageringActivity).closeAllFragments()
        }

        contentView?.findViewById<Button>(R.id.add_card_btn)?.visibility = View.GONE

        contentView?.findViewById<Button>(R.id.add_funds_btn)?.setOnClickListener {
            (activity as WageringActivity).loadNextFragment(WageringFundAmountFragment.newInstance())
        }

        contentView?.findViewById<Button>(R.id.go_to_my_funds_btn)?.setOnClickListener {
            (activity as WageringActivity).loadNextFragment(WageringMainFragment.newInstance())
        }

        return contentView
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the fields are filled again when the fragment comes back from
        // the back stack.
        refreshUI()
    }

    private fun refreshUI() {
        requireView().findViewById<TextView>(R.id.review_account_name_txt)?.text = bankInfo?.nameOnAccount ?: ""
        requireView().findViewById<TextView>(R.id.review_routing_number_txt)?.text = bankInfo?.abaRoutingNumber ?: ""
        requireView().findViewById<TextView>(R.id.review_account_number_txt)?.text = bankInfo?.accountNumber ?: ""
        requireView().findViewById<TextView>(R.id.review_bank_name_txt)?.text = bankInfo?.institutionName ?: ""
    }

    /**
     * Uses the nullable view, so a call that arrives after the view is destroyed changes nothing.
     */
    fun showNextSteps() {
        view?.findViewById<View>(R.id.wagering_confirm_bank)?.visibility = View.GONE
        view?.findViewById<View>(R.id.wagering_next_steps)?.visibility = View.VISIBLE
    }
}
