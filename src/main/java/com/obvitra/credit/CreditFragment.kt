/*
 * Shows the user's game-credit balance and a paged, expandable list of credit activity. The
 * presenter is built with this fragment and fetches credit pages, which updateActivity appends to
 * the adapter. A scroll listener asks the presenter for the next page as the user nears the end.
 * refreshUI writes the balance from the user controller into the balance text, and a button
 * toggles the list between collapsed and expanded, with isExpanded holding the current state.
 */
package com.obvitra.credit

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.BuildConfig
import com.obvitra.CommonUIUtils
import com.obvitra.R
import com.obvitra.common.UIUtils
import com.obvitra.common.components.InfiniteRecyclerViewScrollListener
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.credit.data.models.Credit
import com.obvitra.user.UserController
import com.obvitra.wagering.WageringMainPresenter

class CreditFragment : FullscreenFragment() {

    companion object {
        fun newInstance() = CreditFragment()
    }

    /**
     * Created with the fragment itself, before any view exists, and given this fragment as its
     * credit target with no main fragment.
     */
    val presenter = WageringMainPresenter(mainFragment = null, creditFragment = this)
    var activityList:ArrayList<Credit>? = null
    private var activityListAdapter: CreditAdapter? = null
    /**
     * Starts false, matching a collapsed list; only the expand button's handler flips it.
     */
    private var isExpanded = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_credit_main, container, false)

        refreshUI()

        // Initialize the adapter and set it to the RecyclerView
        activityListAdapter = CreditAdapter()
        view.findViewById<RecyclerView>(R.id.activity_credit_list).adapter = activityListAdapter

        // Requests the first page once the adapter is attached, so appended items have an adapter
        // to land in.
        presenter.fetchGameCredit(page = 1)

        view.findViewById<RecyclerView>(R.id.activity_credit_list)?.apply{
            layoutManager = LinearLayoutManager(context)
            // Enable infinite scrolling by adding a scroll listener on the list's own layout manager
            addOnScrollListener(CreditScrollListener(layoutManager as LinearLayoutManager))
        }
        view.findViewById<LinearLayout>(R.id.view_credit_activity_btn)?.apply {
            this.setOnClickListener {
                this@CreditFragment.let {
                    // Each tap inverts the state: an expanded list collapses and brings the
                    // preview back with a down arrow, while a collapsed one expands, hides the
                    // preview and shows an up arrow.
                    if (isExpanded) {
                        view.findViewById<View>(R.id.activity_credit_preview)?.visibility = View.VISIBLE
                        // The non-null assertion throws if the layout lacks this container.
                        UIUtils.collapseView(view.findViewById(R.id.activity_credit_list_container)!!)
                        isExpanded = false

                        // Context is null once the fragment is detached; the icon is then left
                        // unchanged while the state still flips.
                        it.context?.let { ctx ->
                            view.findViewById<ImageView>(R.id.activity_credit_expand_icon)?.setImageDrawable(
                                ContextCompat.getDrawable(
                                    ctx,
                                    R.drawable.baseline_keyboard_arrow_down_24
                                )
                            )
                        }
                    } else {
                        view.findViewById<View>(R.id.activity_credit_preview)?.visibility = View.GONE
                        UIUtils.expandView(view.findViewById(R.id.activity_credit_list_container)!!)
                        isExpanded = true

                        it.context?.let { ctx ->
                            view.findViewById<ImageView>(R.id.activity_credit_expand_icon)?.setImageDrawable(
                                ContextCompat.getDrawable(
                                    ctx,
                                    R.drawable.baseline_keyboard_arrow_up_24
                                )
                            )
                        }
                    }

                }
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so credit data is refreshed each time the
        // screen returns.
        presenter.refreshGameCredit()
    }

    fun refreshUI() {
        val balance = UserController.getInstance().userWageringAccount?.gameCreditsTotal
        if (balance == null) {
           // The "us" build shows a missing balance as zero dollars, other builds as zero pounds.
           when(BuildConfig.FLAVOR){
                "us"-> this.view?.findViewById<TextView>(R.id.credit_balance)?.also {
                   it.text = "$0.00"
               }
                else-> this.view?.findViewById<TextView>(R.id.credit_balance)?.also {
                   it.text = "\u00a30.00"
               }
            }
        } else {
            // Writes nothing while the fragment has no view, because every lookup here goes
            // through the nullable view.
            this.view?.findViewById<TextView>(R.id.credit_balance)?.also{
                it.text = CommonUIUtils.CURRENCY_FORMATTER.format(balance)
            }
        }
    }

    fun updateActivity(gameCredits: ArrayList<Credit>, totalCreditCount: Int?) {
        // Stays -1 when the view, list or adapter is missing, which skips the append below;
        // otherwise it holds the old item count, e.g. 10 items plus a page of 5 inserts rows 10 to
        // 14.
        var itemsStart: Int = -1
        view?.findViewById<RecyclerView>(R.id.activity_credit_list)?.also {
            itemsStart = it.adapter?.itemCount ?: -1
        }
        Log.e("itemsStart", "itemsStart: $itemsStart")

        if (itemsStart >= 0) {
            // The cast throws if the list's adapter is anything other than CreditAdapter.
            val adapter = this.view?.findViewById<RecyclerView>(R.id.activity_credit_list)?.adapter as CreditAdapter
            adapter.addItems(gameCredits)
            requireView().findViewById<RecyclerView>(R.id.activity_credit_list)?.also {
                // Every new credit is reported as inserted at the old end; totalCreditCount is not
                // used.
                it.adapter?.notifyItemRangeInserted(itemsStart, gameCredits.size)
            }
        }
        // Hidden after every call, whether or not any items were appended.
        this.view?.findViewById<LinearLayout>(R.id.activity_list_container)?.also {
            it.visibility = View.GONE
        }

    }

    inner class CreditScrollListener(layoutManager: LinearLayoutManager) : InfiniteRecyclerViewScrollListener(layoutManager) {

        /**
         * The page number comes from the base listener and is passed through unchanged.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            // Fetch more credit data from the presenter
            Log.e("jbj", "kjkk,: jhbj")
            presenter.fetchGameCredit(page)

        }
    }
}
