/*
 * Shows the funding-accounts screen with three buttons. The add-bank and add-card buttons ask the
 * hosting WageringActivity to load the next fragment. The cancel button only posts a
 * CancelFragment event to the EventBus.
 */
package com.obvitra.wagering

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.obvitra.R
import com.obvitra.wagering.events.CancelFragment

import org.greenrobot.eventbus.EventBus

class WageringFundingAccountsFragment : Fragment() {
    companion object {
        fun newInstance() = WageringFundingAccountsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wagering_funding_accounts, container, false)

        // The click handlers cast the host to WageringActivity, so this fragment must be attached
        // to one.
        view?.findViewById<Button?>(R.id.add_bank_btn)?.setOnClickListener {
            (activity as WageringActivity).loadNextFragment(
                    WageringAddBankFragment.newInstance())
        }

        view?.findViewById<Button?>(R.id.add_credit_btn)?.setOnClickListener {
            (activity as WageringActivity).loadNextFragment(
                    WageringAddCardFragment.newInstance())
        }

        view?.findViewById<Button?>(R.id.cancel_btn)?.setOnClickListener {
            // The fragment does not remove itself; closing it is left to whichever subscriber
            // handles CancelFragment.
            EventBus.getDefault().post(CancelFragment())
        }

        return view
    }
}
