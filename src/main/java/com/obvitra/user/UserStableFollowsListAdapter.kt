/*
 * Holds the rows of one follows list, showing each stable's name, points and entry count, plus an
 * icon that depends on whether the user follows it. Rows are only appended, through addItems, and
 * the caller must send the insert notification itself. Each row's follow button forwards its
 * current user to the listener set by the fragment. redrawItem finds a user by equality and
 * rebinds that row.
 */
package com.obvitra.user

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
import com.obvitra.user.data.models.FollowUser

class UserStableFollowsListAdapter : RecyclerView.Adapter<UserStableFollowsListAdapter.ViewHolder>() {
    /**
     * Captured when a holder is created and used in bind to load the two icons, so bind relies on
     * onCreateViewHolder having run first.
     */
    private var context: Context? = null
    private val followsItems: ArrayList<FollowUser> = ArrayList()
    private var followClickListener: FollowClickedListener? = null;

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_follow, parent, false)
        return ViewHolder(view as ConstraintLayout)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) =
        viewHolder.bind(followsItems[position])

    override fun getItemCount() = followsItems.size

    /**
     * indexOf compares with equals, and returns -1 when the user is not in the list.
     */
    private fun getPos(user: FollowUser?): Int = followsItems.indexOf(user)
    /**
     * Sends no change notification; the fragment calls notifyItemRangeInserted right after.
     */
    fun addItems(newItems: List<FollowUser>) {
        followsItems.addAll(newItems)
    }
    fun setFollowClickListener(listener: FollowClickedListener) {
        this.followClickListener = listener;
    }

    inner class ViewHolder(val view: ConstraintLayout) : RecyclerView.ViewHolder(view) {
        private var followUser: FollowUser? = null


        /**
         * Holders are recycled, so every field and the icon are set on each bind, with null values
         * shown as an empty name and zero counts.
         */
        fun bind(followUserBind: FollowUser?) {
            followUser = followUserBind
            view.findViewById<TextView>(R.id.name_label).text = followUser?.stableName ?: ""
            view.findViewById<TextView>(R.id.points_label).text = (followUser?.stablePoints ?: 0).toString()
            view.findViewById<TextView>(R.id.appearances_label).text = (followUser?.numEntries ?: 0).toString()

            val checkMarkImage =
                context!!.let { ContextCompat.getDrawable(it, R.drawable.checkmark_following) }
            val followButtonImage =
                context!!.let { ContextCompat.getDrawable(it, R.drawable.binoculars) }

            if (followUser?.isFollowing == true) {
                view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(checkMarkImage)
            } else {
                view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(followButtonImage)
            }

            // The click reads the holder's field at click time, so a recycled holder reports the
            // user it is currently bound to.
            view.findViewById<View>(R.id.follow_button).setOnClickListener {
                this@UserStableFollowsListAdapter.followClickListener?.onFollowClicked(followUser)
            }
        }
    }

    /**
     * Used after a follow toggle so the row rebinds with the user's updated follow state.
     */
    fun redrawItem(user: FollowUser?) {
        val pos = getPos(user)
        this.notifyItemChanged(pos)
    }
}
