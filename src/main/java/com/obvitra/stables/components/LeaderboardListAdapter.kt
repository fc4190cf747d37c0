/*
 * Binds each LeaderboardStable to an inflated constraint-layout row that shows rank, stable name,
 * points, remaining runners and projected payout. onCreateViewHolder captures the parent context
 * that every bind then uses, so a view holder must be created before any binding. Taps on a row
 * and on its follow icon go to two optional listeners that are read at click time, so listeners
 * can be set after rows are bound. The logged-in user's row and winning rows get green text, and
 * the runner and payout columns appear only while the stable's game is live. redrawItem refreshes
 * one row by finding its item in the list.
 */
package com.obvitra.stables.components

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obvitra.R
import com.obvitra.common.UIUtils
import com.obvitra.games.data.models.Game
import com.obvitra.stables.LeadboardListFragment
import com.obvitra.stables.data.models.LeaderboardStable
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.UserController
import com.obvitra.user.data.models.FollowUser

/**
 * Rows appear in list order, and redrawItem finds items here by equality, so callers must pass
 * items equal to those in this list.
 */
class LeaderboardListAdapter(
    var leaderboardStables: ArrayList<LeaderboardStable>,
    var leaderboardFragment: LeadboardListFragment,
    var followUsers: List<FollowUser>,
    var stable: Stable
) : RecyclerView.Adapter<LeaderboardListAdapter.ViewHolder>() {
    /**
     * Set only through setFollowClickedListener; while it is null, tapping the follow icon does
     * nothing.
     */
    private var followClickListener: FollowClickListener? = null
    /**
     * Callers assign this directly; it receives the tapped row's stable and stable name, and while
     * it is null, row taps have no effect.
     */
    var leaderboardItemClickedListener: LeaderboardItemClickedListener? = null
    /**
     * Filled by onCreateViewHolder from the parent view and null until then, while bind
     * force-unwraps it.
     */
    private var context: Context? = null

    inner class ViewHolder(val view: ConstraintLayout) :
        RecyclerView.ViewHolder(view) {

        @SuppressLint("SetTextI18n")
        fun bind(context: Context?, leaderboardStable: LeaderboardStable?) {

            // Compares the row's user id with the logged-in user's id; when both sides are null
            // (no item or user, and no login) this branch also matches.
            if (leaderboardStable?.user == UserController.instance.loggedInUser?.id) {
                view.background = ContextCompat.getDrawable(context!!, R.drawable.follows_item_bg)
                view.findViewById<TextView>(R.id.stable_rank)
                    ?.setTextColor(ContextCompat.getColor(context, R.color.basic_green))
                view.findViewById<TextView>(R.id.payout_name)
                    ?.setTextColor(ContextCompat.getColor(context, R.color.basic_green))
            } else {
                // Both branches set the same background. This branch resets all four text colours
                // to white so that a recycled view does not keep green from an earlier row.
                view.background = ContextCompat.getDrawable(context!!, R.drawable.follows_item_bg)
                view.findViewById<TextView>(R.id.stable_rank)
                    ?.setTextColor(ContextCompat.getColor(context, R.color.basic_white))
                view.findViewById<TextView>(R.id.stable_name)
                    ?.setTextColor(ContextCompat.getColor(context, R.color.basic_white))
                view.findViewById<TextView>(R.id.stable_points)
                    ?.setTextColor(ContextCompat.getColor(context, R.color.basic_white))
                view.findViewById<TextView>(R.id.payout_name)
                    ?.setTextColor(ContextCompat.getColor(context, R.color.basic_white))
            }
            // Runs after the colour branch, so a winner's rank turns green even when the row is
            // not the user's own.
            if (leaderboardStable?.isWinner() == true)
                view.findViewById<TextView>(R.id.stable_rank)
                    ?.setTextColor(ContextCompat.getColor(context, R.color.basic_green))


            // Kotlin's toString on a null value gives the text "null", so a missing rank or item
            // shows that word.
            view.findViewById<TextView>(R.id.stable_rank)?.text = leaderboardStable?.rank.toString()

            view.findViewById<TextView>(R.id.stable_name)?.text = leaderboardStable?.stable_name
            view.findViewById<TextView>(R.id.stable_points)?.text =
                UIUtils.formatPoints(leaderboardStable?.score)

            view.findViewById<TextView>(R.id.horse_remaining)?.text =
                leaderboardStable?.runners_count.toString()

            // A missing payout shows as an empty label, not as "null".
            val payoutTxt = leaderboardStable?.projected_payout?.toString() ?: ""
            view.findViewById<TextView>(R.id.payout_name)?.text = payoutTxt

            // Remaining horses and payout are only shown while the game is live
            when (stable.game_obj?.state) {
                Game.State.LIVE -> {
                    view.findViewById<TextView>(R.id.horse_remaining)?.visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.payout_name)?.visibility = View.VISIBLE
                }
                else -> {
                    view.findViewById<TextView>(R.id.horse_remaining)?.visibility = View.GONE
                    view.findViewById<TextView>(R.id.payout_name)?.visibility = View.GONE
                }
            }

            // Passes the stable and its name, either of which may be null, to whichever listener
            // is set when the tap happens.
            view.setOnClickListener {
                leaderboardItemClickedListener?.onLeaderboardItemClicked(
                    leaderboardStable?.stable,
                    leaderboardStable?.stable_name
                )
            }

            val followingButtonPic = ContextCompat.getDrawable(context, R.drawable.checkmark_following)

            val watchIndicatorButtonPic = ContextCompat.getDrawable(context, R.drawable.binoculars)
            // Shows a checkmark when the row's stable is followed and binoculars otherwise. A tap
            // passes the non-null item to the follow listener, and nothing happens when the item
            // is null.
            view.findViewById<ImageView>(R.id.follow_button)?.apply {
                setImageDrawable(if (leaderboardStable?.isFollowing == true) followingButtonPic else watchIndicatorButtonPic)
                setOnClickListener { leaderboardStable?.let { followClickListener?.onFollowClicked(it) } }
            }

        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): LeaderboardListAdapter.ViewHolder {
        // Each call overwrites the shared context with the newest parent's, and every row then
        // binds with that context.
        context = parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_leaderboard_stable, parent, false) as ConstraintLayout
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The position must lie inside the list, which holds only while list changes and adapter
        // notifications stay in step.
        val item = leaderboardStables.get(position)
        viewHolder.bind(context, item)
    }

    override fun getItemCount(): Int {
        return leaderboardStables.size
    }


    fun setFollowClickedListener(clickListener: FollowClickListener) {
        this.followClickListener = clickListener
    }

    /**
     * indexOf compares with equals and returns -1 when no entry matches.
     */
    private fun getPos(leaderboardItem: LeaderboardStable?): Int {
        return leaderboardStables.indexOf(leaderboardItem)
    }

    /**
     * Rebinds just the one matching row, so the caller changes the item first and then calls this.
     */
    fun redrawItem(leaderboardItem: LeaderboardStable?) {
        notifyItemChanged(getPos(leaderboardItem))
    }

}
