/*
 * Lists followed horses. Each row shows a name, points and appearances, with a button that toggles
 * following. The fragment appends rows through addItems and sends the change notices itself. Each
 * ViewHolder's bind sets the labels and icon and installs the click handlers. Depending on
 * isFollowing, the follow button calls unfollowHorse through a Retrofit callback or followHorse
 * through RxJava. It hides the icon while the request runs, and on success it swaps the icon,
 * updates the model and shows a message through the fragment. Row taps pass the horse's external
 * id to the fragment.
 */
package com.obvitra.user

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.Follow
import com.obvitra.user.data.models.FollowHorse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserHorseFollowsListAdapter(followsFragment: UserHorseFollowsFragment) :
    RecyclerView.Adapter<UserHorseFollowsListAdapter.ViewHolder>() {
    /**
     * Set in onCreateViewHolder, which runs before any bind. It is used for drawables and error
     * dialogs.
     */
    lateinit var context: Context
    /**
     * Grows only through addItems; items are never removed or replaced.
     */
    private val followsItems: ArrayList<FollowHorse> = ArrayList<FollowHorse>()
    /**
     * Always the same non-null fragment as followsFragment, so the check in bind always passes.
     */
    val followItemClickListener: UserHorseFollowsFragment? = followsFragment
    var followsFragment: UserHorseFollowsFragment = followsFragment

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        var constraintLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_follow, parent, false) as ConstraintLayout
        return ViewHolder(constraintLayout)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        holder.bind(followsItems[position])
    }

    override fun getItemCount(): Int {
        return followsItems.size
    }

    /**
     * Sends no change notice. The caller must read itemCount before this call and announce the
     * range afterwards, as the fragment does.
     */
    fun addItems(newItems: List<FollowHorse>) {
        followsItems.addAll(newItems)
    }

    inner class ViewHolder(val view: ConstraintLayout) :
        RecyclerView.ViewHolder(view) {
        /**
         * Holds the horse this row shows now. Click handlers read it when tapped, so after a
         * rebind a tap acts on the new horse, while the request callbacks keep using
         * followHorseBind.
         */
        var followHorse: FollowHorse? = null
        fun bind(followHorseBind: FollowHorse?) {
            followHorse = followHorseBind
            view.findViewById<TextView>(R.id.name_label).text = followHorse?.name ?: ""
            // Missing points or entries show as 0, and a missing name shows as an empty string.
            view.findViewById<TextView>(R.id.points_label).text = (followHorse?.totalPoints ?: 0).toString()
            view.findViewById<TextView>(R.id.appearances_label).text =
                (followHorse?.numberEntries ?: 0).toString()
            // Both icons are fetched on every bind so the click handlers can swap between them
            // without another lookup.
            val checkmarkDrawable: Drawable? = context.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.checkmark_following
                )
            }
            val binocularsDrawable: Drawable? = context.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.binoculars
                )
            }

            // Only an explicit true counts as following; a null horse or flag shows the
            // binoculars.
            if (followHorse?.isFollowing == true) {
                view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(checkmarkDrawable)
            } else {
                view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(binocularsDrawable)
            }

            view.findViewById<RelativeLayout>(R.id.follow_button).setOnClickListener {
                // The icon stays hidden while the request is in flight. Each outcome handler makes
                // it visible again.
                view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.INVISIBLE
                if (followHorse?.isFollowing == true) {
                    // The unfollow request goes out only when the horse carries a followId.
                    followHorse?.followId?.also { followId ->
                        UsersApiClient.getInstance().unfollowHorse(followId).enqueue(object : Callback<String> {
                            // Retrofit delivers these callbacks on the Android main thread, so the
                            // views are updated here directly.
                            override fun onResponse(call: Call<String>, response: Response<String>) {
                                view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(
                                    binocularsDrawable
                                )
                                view.findViewById<ImageView>(R.id.follow_button_image_view).visibility =
                                    View.VISIBLE
                                // The tapped horse (this bind's, even if the row shows another
                                // by now) is updated in place so a rebind shows the new state.
                                followHorseBind?.isFollowing = false
                                followsFragment.showMsg("You have unfollowed ${followHorseBind?.name}")
                            }

                            override fun onFailure(call: Call<String>, t: Throwable) {
                                view.findViewById<ImageView>(R.id.follow_button_image_view).visibility =
                                    View.VISIBLE
                                ActivityUtils.showError(context, "Unable to unfollow horse")
                            }
                        })
                    }
                } else {
                    // The follow carries the logged-in user's id and the horse's external id; its
                    // other two fields are left null.
                    val loggedInUser = UserController.getInstance().loggedInUser
                    UsersApiClient.getInstance().followHorse(
                        Follow(
                            null,
                            loggedInUser?.id,
                            followHorse?.externalId,
                            null
                        )
                    ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { followResponse ->
                                view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(
                                    checkmarkDrawable
                                )
                                view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.VISIBLE
                                followHorseBind?.isFollowing = true
                                // The new follow's id is stored so a later tap on this horse can
                                // send it to unfollowHorse.
                                followHorseBind?.followId = followResponse.id
                                followsFragment.showMsg("You are now following ${followHorseBind?.name}")
                            },
                            { error ->
                                view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.VISIBLE
                                // On failure only the icon is restored; the model keeps its
                                // previous state.
                                ActivityUtils.showError(context, "Unable to follow horse")
                            }
                        )
                }
            }

            // The row tap hands the current horse's external id to the fragment, which ignores a
            // null id.
            followItemClickListener?.also {
                view.setOnClickListener {
                    followItemClickListener.onItemClicked(followHorse?.externalId)
                }
            }
        }
    }
}
