/*
 * Shows two switchable lists, the stables the user follows and the stables that follow the user,
 * and keeps each tab's total in a count label. Tapping a tab sets the mode, installs a fresh empty
 * adapter and asks the presenter for page 1. Scrolling asks for later pages of whichever mode is
 * current. The presenter's results come back through showFollowingStables and showFollowerStables,
 * which append rows only while their mode is shown. A follow toggle starts at an adapter row, goes
 * to the presenter, and comes back as didFollowUser or didUnfollowUser, which redraw that row and
 * adjust the following count.
 */
package com.obvitra.user

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.common.components.InfiniteRecyclerViewScrollListener
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.user.data.models.FollowUser
import java.io.Serializable

class UserStableFollowsFragment : FullscreenFragment(), FollowClickedListener {
    enum class FollowingDisplayMode : Serializable { following, followers }

    /**
     * The presenter is built with this fragment, and all list loads and follow toggles go through
     * it.
     */
    private var userStableFollowsPresenter: UserStableFollowsPresenter = UserStableFollowsPresenter(this)
    private var userStableFollowsListAdapter: UserStableFollowsListAdapter? = null
    /**
     * Decides which incoming page results get appended and which list the scroll listener pages
     * through.
     */
    private var mode = FollowingDisplayMode.following

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_user_stable_follows, container, false)

        view.findViewById<View>(R.id.following_stables_button)?.setOnClickListener {
            // A fresh adapter per tab switch makes the list restart empty, so page 1 results are
            // inserted from position 0 rather than after the other tab's rows.
            view.findViewById<View>(R.id.following_stables_button).isSelected = true
            view.findViewById<View>(R.id.follower_stables_button).isSelected = false
            this.mode = FollowingDisplayMode.following
            this.userStableFollowsListAdapter = UserStableFollowsListAdapter()
            this.userStableFollowsListAdapter?.setFollowClickListener(this)
            view.findViewById<RecyclerView>(R.id.follows_list)?.adapter = userStableFollowsListAdapter
            userStableFollowsPresenter.loadFollowingStables(1)
        }

        view.findViewById<View>(R.id.follower_stables_button)?.setOnClickListener {
            view.findViewById<View>(R.id.following_stables_button).isSelected = false
            view.findViewById<View>(R.id.follower_stables_button).isSelected = true
            this.mode = FollowingDisplayMode.followers
            this.userStableFollowsListAdapter = UserStableFollowsListAdapter()
            this.userStableFollowsListAdapter?.setFollowClickListener(this)
            view.findViewById<RecyclerView>(R.id.follows_list)?.adapter = userStableFollowsListAdapter
            userStableFollowsPresenter.loadFollowerStables(1)
        }

        // Selects the following tab at startup, which runs the listener above and loads its first
        // page.
        view.findViewById<View>(R.id.following_stables_button)?.performClick()

        // Also loads the first follower page, so the follower count label is filled even though
        // those rows are not shown while the mode is following.
        userStableFollowsPresenter.loadFollowerStables(1)

        view.findViewById<RecyclerView>(R.id.follows_list)?.also {
            it.layoutManager = LinearLayoutManager(it.context)
            // The scroll listener reads the mode at each callback, so one listener serves both
            // tabs.
            it.addOnScrollListener(FollowScrollListener(it.layoutManager as LinearLayoutManager))
        }

        return view
    }

    /**
     * Row clicks from the adapter arrive here and are handed to the presenter unchanged.
     */
    override fun onFollowClicked(user: FollowUser?) {
        userStableFollowsPresenter.toggleFollowForUser(user)
    }

    // Loads the next page of the list shown in the current mode
    inner class FollowScrollListener(
        layoutManager: LinearLayoutManager
    ) : InfiniteRecyclerViewScrollListener(layoutManager) {
        /**
         * Requests the given page for the list currently shown.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) = when {
            mode == FollowingDisplayMode.following ->
                userStableFollowsPresenter.loadFollowingStables(page)

            mode == FollowingDisplayMode.followers ->
                userStableFollowsPresenter.loadFollowerStables(page)

            else -> Unit
        }

    }

    /**
     * The row is found by equality in the adapter list and redrawn so its icon reflects the new
     * follow state; the following count then rises by one.
     */
    fun didFollowUser(user :FollowUser?) {
        userStableFollowsListAdapter?.redrawItem(user)
        ActivityUtils.showMsg(activity as Activity,"You are now following ${user?.stableName}")
        incrementFollowingCount()
    }

    /**
     * Mirrors didFollowUser, lowering the following count by one.
     */
    fun didUnfollowUser(user :FollowUser?) {
        userStableFollowsListAdapter?.redrawItem(user)
        ActivityUtils.showMsg(activity as Activity,"You have unfollowed ${user?.stableName}")
        decrementFollowingCount()
    }

    fun showFollowingStables(followingUsers: ArrayList<FollowUser>, totalFollowingCount: Int) {
        // Results for the tab not currently shown are dropped, except their total, which still
        // updates the label below.
        if (this.mode == FollowingDisplayMode.following) {
            WaitDialog.dismiss()
            // The current item count is where new rows start; for example, 20 rows present and 10
            // arriving are inserted at positions 20 to 29. If no adapter is found, -1 skips the
            // append.
            val index = view!!.findViewById<RecyclerView>(R.id.follows_list)?.adapter?.itemCount ?: -1
            if (index >= 0) {
                (view?.findViewById<RecyclerView>(R.id.follows_list)?.adapter as UserStableFollowsListAdapter).addItems(followingUsers)
                view!!.findViewById<RecyclerView>(R.id.follows_list)?.adapter?.notifyItemRangeInserted(index, followingUsers.size)
            }
        }
        view?.findViewById<TextView>(R.id.following_stables_button_count)?.text = totalFollowingCount.toString()
    }

    fun showFollowerStables(followUsers: ArrayList<FollowUser>, totalFollowersCount: Int) {

        if (this.mode == FollowingDisplayMode.followers) {
            WaitDialog.dismiss()
            val index = view!!.findViewById<RecyclerView>(R.id.follows_list)?.adapter?.itemCount ?: -1
            if (index >= 0) {
                (view?.findViewById<RecyclerView>(R.id.follows_list)?.adapter as UserStableFollowsListAdapter).addItems(followUsers)
                view!!.findViewById<RecyclerView>(R.id.follows_list)?.adapter?.notifyItemRangeInserted(index, followUsers.size)
            }
        }
        view?.findViewById<TextView>(R.id.follower_stables_button_count)?.text = totalFollowersCount.toString()
    }


    /**
     * Changes the shown count in place by parsing the label, so "12" becomes "13", without
     * reloading totals.
     */
    fun incrementFollowingCount() {
        val countView = view?.findViewById<TextView>(R.id.following_stables_button_count)
        var count = countView?.text.toString().toInt()
        if (countView != null) {
            count++
            countView.text = count.toString()
        }
    }

    fun decrementFollowingCount() {
        val countView = view?.findViewById<TextView>(R.id.following_stables_button_count)
        var count = countView?.text.toString().toInt()
        if (countView != null) {
            count--
            countView.text = count.toString()
        }
    }

    /**
     * Null messages are ignored.
     */
    fun showMsg(msg: String?) {
        if (msg != null) {
            (activity as MainActivity).showMsg(msg)
        }
    }

    companion object {
        fun newInstance() = UserStableFollowsFragment()
    }

}
