/*
 * Shows leaderboard entries in a RecyclerView, one inflated row per item in an internal list. Rows
 * display rank, name and formatted score. The logged-in user's row gets a green background and
 * black text, while other rows show a follow button whose icon reflects isFollowing. Taps on a row
 * or its follow button are resolved through the holder's current position and passed to the
 * registered listeners. addItems and clearItems change the list without any notify call, while
 * redrawItem refreshes just one row.
 */
package com.obvitra.globalleaderboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obvitra.R
import com.obvitra.common.UIUtils
import com.obvitra.globalleaderboard.data.models.GlobalLeaderboardItem
import com.obvitra.user.UserController

class GlobalLeaderboardListAdapter : RecyclerView.Adapter<GlobalLeaderboardListAdapter.ViewHolder>() {

    /**
     * Backing list shared by getItemCount, binding and the click handlers; duplicate items are
     * kept as separate rows.
     */
    private val leaderboardItems = ArrayList<GlobalLeaderboardItem>()
    private var followClickListener: FollowClickListener? = null
    private var userClickedListener: UserClickedListener? = null
    /**
     * Taken from the parent in onCreateViewHolder; bind does its colouring and icon work only once
     * this is set.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int): ViewHolder {

        context = parent.context

        val vi = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_global_leaderboard, parent, false)

        val layout = vi as LinearLayout
        val viewHolder = ViewHolder(layout)

        // Handlers are attached once per holder and read adapterPosition at tap time, so a
        // recycled holder reports the item it currently shows.
        viewHolder.view.findViewById<RelativeLayout>(R.id.follow_button).setOnClickListener {
            followClickListener?.onFollowClicked(leaderboardItems[viewHolder.adapterPosition])
        }

        viewHolder.view.setOnClickListener {
            // Only the item's id reaches the listener, and that id may be null.
            userClickedListener?.onUserClicked(leaderboardItems[viewHolder.adapterPosition]?.id)
        }

        viewHolder.setIsRecyclable(true)

        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val leaderboardItem = leaderboardItems[position]

        viewHolder.bind(leaderboardItem)
    }

    override fun getItemCount(): Int {
        return leaderboardItems.size
    }

    /**
     * Matches by the item's equality and returns -1 when the item is not in the list.
     */
    private fun getPos(leaderboardItem: GlobalLeaderboardItem): Int {
        return leaderboardItems.indexOf(leaderboardItem)
    }

    fun redrawItem(leaderboardItem: GlobalLeaderboardItem) {
        val pos = getPos(leaderboardItem)
        notifyItemChanged(pos)
    }

    fun addItems(newLeaderboardItems: List<GlobalLeaderboardItem>) {
        leaderboardItems.addAll(newLeaderboardItems)
    }

    fun clearItems() {
        leaderboardItems.clear()
    }

    fun setFollowClickListener(listener: FollowClickListener?) {
        followClickListener = listener
    }

    fun setUserClickedLIstener(listener: UserClickedListener?) {
        userClickedListener = listener
    }

    inner class ViewHolder(val view: LinearLayout) : RecyclerView.ViewHolder(view) {

        fun bind(leaderboardItem: GlobalLeaderboardItem?) {
            // A null rank shows as empty text rather than a number.
            view.findViewById<TextView>(R.id.user_rank).text = leaderboardItem?.rank?.toString() ?: ""
            view.findViewById<TextView>(R.id.user_stable_name).text = leaderboardItem?.stableName
            view.findViewById<TextView>(R.id.user_score).text = UIUtils.formatPoints(score = leaderboardItem?.score )

            context?.let { context ->

                var background = ContextCompat.getDrawable(context, R.drawable.follows_item_bg)
                var rankTextColor = ContextCompat.getColor(context, R.color.basic_white)
                var nameAndScoreTextColor = ContextCompat.getColor(context, R.color.basic_white)
                // The logged-in user's own row hides the follow button
                var followButtonVisibility = View.INVISIBLE

                // A null rank becomes -1, which is outside the 0..3 highlight range, so its text
                // stays white.
                val rank = leaderboardItem?.rank ?: -1

                // Both ids are nullable, so an item without an id also matches when no user is
                // logged in.
                val isLoggedInUser: Boolean =
                    leaderboardItem?.id == UserController.getInstance().loggedInUser?.id

                if(isLoggedInUser) {
                    background = ContextCompat.getDrawable(context, R.drawable.follow_item_bg_green)
                    nameAndScoreTextColor  = ContextCompat.getColor(context, R.color.basic_black)
                    rankTextColor = ContextCompat.getColor(context, R.color.basic_black)
                } else {
                    // The range is inclusive: rank 3 gets green text, while rank 4 stays white.
                    if (rank in 0..3) {
                        rankTextColor = ContextCompat.getColor(context, R.color.basic_green)
                    }
                    followButtonVisibility = View.VISIBLE
                }

                // Background, colours and visibility are set on every bind, so a recycled row
                // never keeps the previous item's styling.
                view.background = background
                view.findViewById<TextView>(R.id.user_rank).setTextColor(rankTextColor)
                view.findViewById<TextView>(R.id.user_stable_name).setTextColor(nameAndScoreTextColor)
                view.findViewById<TextView>(R.id.user_score).setTextColor(nameAndScoreTextColor)

                view.findViewById<RelativeLayout>(R.id.follow_button).visibility = followButtonVisibility

                // The checkmark appears only when isFollowing is true; false or null shows
                // binoculars.
                if(leaderboardItem?.isFollowing == true) view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkmark_following))
                else view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.binoculars))
            }
        }
    }

}
