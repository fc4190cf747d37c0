/*
 * Shows the wagering account screen. If the user has no wagering account it shows a setup prompt;
 * otherwise it shows balances, action buttons and an activity list grouped by day. onCreateView
 * inflates the layout, fills balances and wires the buttons through refreshUI, then attaches an
 * adapter that starts with no sections. onStart picks the visible panels and has the presenter
 * prefetch cards and bank accounts, and onResume requests activities and a balance refresh. The
 * public activityList must be set before updateActivity runs, since updateActivity rebuilds the
 * adapter's sections from it.
 */
package com.obvitra.wagering

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvitra.BuildConfig
import com.obvitra.CommonUIUtils
import com.obvitra.R
import com.obvitra.WageringMainUIUUtils
import com.obvitra.common.UIUtils
import com.obvitra.user.UserController
import com.obvitra.wagering.common.WageringActivitySection
import com.obvitra.wagering.data.models.Activity

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WageringMainFragment : Fragment() {

    /**
     * Whether the full activity list container is open. It starts collapsed and only the view-more
     * button handler changes it.
     */
    private var isExpanded: Boolean = false
    private var activityListAdapter: SectionedRecyclerViewAdapter? = null
    /**
     * Set from outside the fragment. When it is null or empty, updateActivity adds no sections.
     */
    var activityList: List<Activity>? = null
    val presenter = WageringMainPresenter(this, null)

    companion object {
        fun newInstance(): WageringMainFragment {
            return WageringMainFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_wagering_main, container, false)

        // Runs before the adapter exists, so it touches only the balances and the buttons, not the
        // activity list.
        refreshUI(rootView)

        // Starts with no sections. Only updateActivity adds them, after clearing the old ones.
        activityListAdapter = SectionedRecyclerViewAdapter()
        val activityRecyclerView = rootView.findViewById<RecyclerView>(R.id.activity_list)
        val layoutManager = LinearLayoutManager(context)
        activityRecyclerView?.layoutManager = layoutManager
        activityRecyclerView?.adapter = activityListAdapter

        val viewMoreBtn = rootView.findViewById<LinearLayout>(R.id.view_activity_btn)
        // Toggles between the short preview and the full list. The icon shows a down arrow while
        // collapsed and an up arrow while expanded.
        viewMoreBtn?.setOnClickListener { view ->
            if(isExpanded) {
                requireView()
                    .findViewById<View>(R.id.activity_preview)
                    ?.visibility = View.VISIBLE
                val listContainer = requireView()
                    .findViewById<LinearLayout>(R.id.activity_list_container)
                UIUtils.collapseView(listContainer)
                isExpanded = false

                    context?.let {
                        requireView()
                            .findViewById<ImageView>(R.id.activity_expand_icon)?.setImageDrawable(
                                ContextCompat.getDrawable(it, R.drawable.baseline_keyboard_arrow_down_24))
                    }

                // Rebuilds the sections from the current activityList. Its final step sets the
                // list container to GONE, which matches the collapsed state just entered.
                updateActivity()
            } else {
                requireView()
                    .findViewById<View>(R.id.activity_preview)
                    ?.visibility = View.GONE
                val listContainer = requireView()
                    .findViewById<LinearLayout>(R.id.activity_list_container)
                UIUtils.expandView(listContainer)
                isExpanded = true

                context?.let {
                    requireView()
                        .findViewById<ImageView>(R.id.activity_expand_icon)?.setImageDrawable(
                            ContextCompat.getDrawable(it, R.drawable.baseline_keyboard_arrow_up_24))
                }
            }
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()

        // set up the initial view layout
        if (UserController.instance.userWageringAccount == null) {
            // No account: the setup panel is shown and the main panel and list container are
            // hidden. The preview and the view-more button stay visible.
            requireView()
                .findViewById<View>(R.id.wagering_setup_account)
                ?.visibility = View.VISIBLE
            requireView()
                .findViewById<View>(R.id.wagering_main)
                ?.visibility = View.GONE
            requireView()
                .findViewById<LinearLayout>(R.id.activity_list_container)
                ?.visibility = View.GONE
            requireView()
                .findViewById<View>(R.id.activity_preview)
                ?.visibility = View.VISIBLE
            requireView()
                .findViewById<LinearLayout>(R.id.view_activity_btn)
                ?.visibility = View.VISIBLE
        } else {
            // An account exists: the main panel, list container, preview and button are shown, and
            // the setup panel is hidden.
            requireView()
                .findViewById<View>(R.id.wagering_main)
                ?.visibility = View.VISIBLE
            requireView()
                .findViewById<LinearLayout>(R.id.activity_list_container)
                ?.visibility = View.VISIBLE
            requireView()
                .findViewById<View>(R.id.activity_preview)
                ?.visibility = View.VISIBLE
            requireView()
                .findViewById<LinearLayout>(R.id.view_activity_btn)
                ?.visibility = View.VISIBLE
            requireView()
                .findViewById<View>(R.id.wagering_setup_account)
                ?.visibility = View.GONE
        }

        // prefetch data
        presenter.fetchCards()
        presenter.fetchBankAccounts()
    }

    override fun onResume() {
        super.onResume()

        // onResume follows onStart on every return to the foreground. So activities and the
        // balance are requested on each return, while cards and bank accounts are fetched only in
        // onStart.
        presenter.fetchActivities()
        presenter.refreshAccountBalance()
    }

    /**
     * With the default null, every rootView lookup is skipped and no listener is set. Only the
     * final refreshAccountUI call runs, and it receives null.
     */
    fun refreshUI(rootView: View? = null) {
        // With no balance, the placeholder text depends on the build flavor: "us" gets a dollar
        // sign and any other flavor gets a pound sign. The actual and pending texts are left as
        // they were.
        if (UserController.instance.userWageringAccount?.balance == null) {
            if (BuildConfig.FLAVOR == "us") {
                rootView?.findViewById<TextView>(R.id.account_balance)?.text =
                    "$0.00"
            } else {
                rootView?.findViewById<TextView>(R.id.account_balance)?.text =
                    "£0.00"
            }
        } else {
            val balance = UserController.instance.userWageringAccount?.balance

            // A missing amount is formatted as 0.0. For example, a null pendingAmount shows the
            // formatter's zero value.
            if (balance != null) {
                rootView?.findViewById<TextView>(R.id.account_balance)?.text =
                    CommonUIUtils.CURRENCY_FORMATTER.format(balance.availableBalance ?: 0.0)
                rootView?.findViewById<TextView>(R.id.wagering_balance_actual_txt)?.text =
                    CommonUIUtils.CURRENCY_FORMATTER.format(balance.balanceAmount ?: 0.0)
                rootView?.findViewById<TextView>(R.id.wagering_balance_pending_txt)?.text =
                    CommonUIUtils.CURRENCY_FORMATTER.format(balance.pendingAmount ?: 0.0)
            }
        }

        // rootView, not view: the fragment's view is not attached yet while onCreateView is running
        val setupAccountBtn = rootView?.findViewById<Button>(R.id.setup_account_btn)
        // The host is cast to WageringActivity when the button is clicked, so a host of any other
        // type throws ClassCastException at that point.
        setupAccountBtn?.setOnClickListener {
            (activity as WageringActivity).loadNextFragment(
                WageringFundingAccountsFragment.newInstance()
            )
        }

        val addFundsBtn = rootView?.findViewById<Button>(R.id.add_funds_btn)
        addFundsBtn?.setOnClickListener {
            (activity as WageringActivity).loadNextFragment(
                WageringFundAmountFragment.newInstance()
            )
        }

        val manageBtn = rootView?.findViewById<Button>(R.id.manage_btn)
        // cards and bankAccounts are read from the activity at click time, not when the listener
        // is set.
        manageBtn?.setOnClickListener {
            (activity as WageringActivity).loadNextFragment(
                WageringManageFundingFragment.newInstance(
                    cards = (activity as WageringActivity).cards,
                    bankAccounts = (activity as WageringActivity).bankAccounts
                )
            )
        }

        val withdrawBtn = rootView?.findViewById<Button>(R.id.withdraw_btn)
        withdrawBtn?.setOnClickListener {
            (activity as WageringActivity).loadNextFragment(
                WageringWithdrawFragment.newInstance()
            )
        }

        WageringMainUIUUtils.refreshAccountUI(activity as WageringActivity, rootView)
    }

    fun updateActivity() {
        // Holds one Date per distinct displayed day, in newest-first order.
        val sections: MutableList<Date> = mutableListOf()
        activityListAdapter?.removeAllSections()

        if (activityList?.isNotEmpty() == true) {
            // The pattern has day precision, so entries with different times on the same calendar
            // day give the same text. SimpleDateFormat formats in the device's default time zone,
            // so the grouping follows that zone.
            val dateFormatter = SimpleDateFormat("MMM d, yyyy", Locale.US)

            // Example: entries at Mar 3 18:00, Mar 3 09:00 and Mar 2 22:00 are sorted newest
            // first. Mar 3 18:00 is added, 09:00 matches its day and is skipped, and Mar 2 is
            // added, giving two sections. Entries with a null date are skipped.
            activityList?.sortedByDescending { it.activityDateTimeUtc }?.forEach { activity ->
                val sectionTitle = activity.activityDateTimeUtc

                // Sections key on the day that the header shows, so entries of one day at different
                // times share a section, keyed by the newest entry of that day.
                if(sectionTitle != null && sections.none { dateFormatter.format(it) == dateFormatter.format(sectionTitle) }) sections.add(sectionTitle)
            }

            // Each section filters the whole unsorted activityList by day text. Items inside a
            // section keep the list's original order, and entries without a date appear in no
            // section.
            sections.forEach { sectionTitle ->
                val activitySectionAdapter =
                    WageringActivitySection(
                        context,
                        dateFormatter.format(sectionTitle),
                        activityList?.filter { activity ->
                            activity.activityDateTimeUtc?.let { dateFormatter.format(it) } == dateFormatter.format(sectionTitle)
                        })
                activityListAdapter?.addSection(activitySectionAdapter)
            }

            // All sections were replaced, so a full data-set refresh is used rather than
            // item-level notifications.
            activityListAdapter?.notifyDataSetChanged()
            // The preview and the button are shown only when there is activity. With an empty list
            // they keep whatever visibility they had before.
            view
                ?.findViewById<View>(R.id.activity_preview)
                ?.visibility = View.VISIBLE
            view
                ?.findViewById<LinearLayout>(R.id.view_activity_btn)
                ?.visibility = View.VISIBLE
        }

        // The container is hidden in every case, including an empty list. isExpanded is not
        // changed here.
        view
            ?.findViewById<LinearLayout>(R.id.activity_list_container)
            ?.visibility = View.GONE
    }
}
