/*
 * Shows the global leaderboard as a paged, pull-to-refresh list, with the logged-in user's rank,
 * stable name and points above it. Pages are requested from GlobalLeaderboardPresenter on start,
 * on pull to refresh and when the scroll listener asks for more. Results and load state come back
 * into the view through addLeaderboardItems, showProgress and showError. Following a stable is an
 * RxJava call held in disposables until onStop, while unfollowing is an enqueued Retrofit
 * callback. On success, both change the row's isFollowing, redraw the row and update the logged-in
 * user's follow list.
 */
package com.obvitra.globalleaderboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.common.UIUtils
import com.obvitra.common.components.InfiniteRecyclerViewScrollListener
import com.obvitra.globalleaderboard.data.models.GlobalLeaderboardItem
import com.obvitra.user.UserController
import com.obvitra.user.UserProfileFragment
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.Follow
import com.obvitra.user.data.models.FollowUser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class GlobalLeaderboardFragment : Fragment(), FollowClickListener, UserClickedListener {
    /**
     * The presenter is created with the fragment itself when the fragment is constructed, so it
     * exists before any view does.
     */
    private val globalLeaderboardPresenter = GlobalLeaderboardPresenter(this)
    internal var globalLeaderboardListAdapter: GlobalLeaderboardListAdapter? = null

    private val disposables = CompositeDisposable()

    private var globalLeaderboardScrollListener: InfiniteRecyclerViewScrollListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_global_leaderboard, container, false)

        // A new adapter is made for every new view, so a recreated view starts empty until onStart
        // fetches page 1.
        globalLeaderboardListAdapter = GlobalLeaderboardListAdapter()
        globalLeaderboardListAdapter?.setFollowClickListener(this)
        globalLeaderboardListAdapter?.setUserClickedLIstener(this)

        val llm = LinearLayoutManager(context)
        // The scroll listener shares the layout manager with the list, so it can tell when the
        // last rows are near and request the next page.
        globalLeaderboardScrollListener = GlobalLeaderboardScrollListener(llm)

        val recyclerView = view.findViewById<RecyclerView>(R.id.leaderboard_list)
        recyclerView?.let {
            it.setLayoutManager(llm)
            it.setAdapter(globalLeaderboardListAdapter)
            globalLeaderboardScrollListener?.let { listener ->
                it.addOnScrollListener(listener)
            }

            it.setHasFixedSize(true)

            // Keeps up to 20 off-screen rows bound for reuse, so scrolling back over them needs no
            // rebinding.
            it.setItemViewCacheSize(20)
        }

        val listLayout = view.findViewById<SwipeRefreshLayout>(R.id.refresh_list_layout)
        // Pull to refresh asks for page 1 with the clear flag so existing rows are replaced
        // instead of appended. The layout is already refreshing when it calls this, which the
        // presenter would take for a load in progress.
        listLayout.setOnRefreshListener {
            listLayout.isRefreshing = false
            globalLeaderboardPresenter.fetchGlobalLeaderboardItems(1, true)
        }


        // The header is filled once, when the view is created. If no user is logged in, the
        // layout's default text stays. A null rank shows 0.
        val user = UserController.getInstance().loggedInUser
        user?.let {
            val globalRank = view.findViewById<TextView>(R.id.global_rank)
            globalRank?.let { rank ->
                rank.text = (it.rank ?: 0).toString()
            }

            val stableNameTxt = view.findViewById<TextView>(R.id.stable_name)
            stableNameTxt?.let { name ->
                name.text = (it.stableName)
            }

            val stablePointsTxt = view.findViewById<TextView>(R.id.global_points)
            stablePointsTxt?.let { points ->
                points.text = UIUtils.formatPoints(it.stablePoints?.toLong())
            }
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // Every start requests page 1 without the clear flag.
        globalLeaderboardPresenter.fetchGlobalLeaderboardItems(1)
    }

    override fun onStop() {
        super.onStop()
        // Disposes follow requests still in flight, so their callbacks do not touch the view after
        // the fragment stops.
        disposables.clear()
    }

    override fun onFollowClicked(leaderboardItem: GlobalLeaderboardItem?) {

        val user = UserController.getInstance().loggedInUser

        // The user's follow map is keyed by the row's id. The matching entry supplies the followId
        // that unfollowing needs, and without an entry the unfollow branch sends nothing.
        val followUser =  user?.followUsersMap?.get(leaderboardItem?.id)

        // Unfollow runs only when isFollowing is true. A false or null flag, or a null item, goes
        // to the follow branch.
        if (leaderboardItem?.isFollowing == true) {//handle unfollow api
            followUser?.followId?.let { id ->
                UsersApiClient.getInstance().unfollowStable(id).enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        // Local state and the user's follow map change only after the server
                        // accepts, so a failed call leaves the row unchanged.
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        leaderboardItem.isFollowing = false
                        globalLeaderboardListAdapter?.redrawItem(leaderboardItem)

                        val loggedInUser = UserController.getInstance().loggedInUser
                        // Removing the same entry means a later click on this row no longer finds
                        // a followId.
                        loggedInUser?.removeFollowUser(followUser)

                        activity?.let {
                            ActivityUtils.showMsg(it, "You have unfollowed " + leaderboardItem.stableName)
                        }
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        // Redraws the row with its unchanged isFollowing, so it shows the state it
                        // had before the click.
                        globalLeaderboardListAdapter?.redrawItem(leaderboardItem)

                        ActivityUtils.showError(context, "Unable to unfollow stable")
                    }
                })
            }
        } else {//handle follow api
            // Sends the logged-in user's id and the row's id, with the other Follow fields left
            // null.
            val disposable = UsersApiClient.getInstance().followStable(
                Follow(
                    null,
                    UserController.getInstance().loggedInUser?.id,
                    null,
                    leaderboardItem?.id
                )
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { follow ->
                    leaderboardItem?.isFollowing = true
                    globalLeaderboardListAdapter?.redrawItem(leaderboardItem!!)
                    val loggedInUser = UserController.getInstance().loggedInUser
                    if (loggedInUser != null) {
                        // Built from the server's reply plus the row's stable name, so the user's
                        // follow list reflects the new follow without a reload.
                        val loggedInUserFollow= FollowUser(
                            follow.id,follow.userId,follow.ownerId.toString(),leaderboardItem?.stableName)

                        loggedInUser.addFollowUser(loggedInUserFollow)
                    }
                    ActivityUtils.showMsg(
                        activity!!,
                        "You are now following " + leaderboardItem?.stableName
                    )
                },
                { error ->
                    globalLeaderboardListAdapter?.redrawItem(leaderboardItem!!)
                    ActivityUtils.showError(context, "Unable to follow stable")
                }
            )
            // Kept so that onStop can dispose it.
            disposables?.add(disposable)
        }
    }

    fun addLeaderboardItems(items: List<GlobalLeaderboardItem>, clearCurrent: Boolean) {
        // insertAt stays -1 when the view has no list or adapter, and then the new items are not
        // added. For example, with 20 rows shown and a page of 20 appended, insertAt is 20 and
        // rows 20 to 39 are announced as inserted.
        var insertAt = -1
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.leaderboard_list)
        if (recyclerView != null) {
            val listAdapter = recyclerView.getAdapter()
            if (listAdapter != null) {
                insertAt = listAdapter.itemCount
            }
        }

        // insertAt is read before the clear, so after a clear it is stale. The clear path
        // therefore uses notifyDataSetChanged instead of a range insert.
        if (clearCurrent) {
            globalLeaderboardListAdapter?.clearItems()
        }

        if (insertAt >= 0) {
            (view!!.findViewById<RecyclerView>(R.id.leaderboard_list)?.getAdapter() as GlobalLeaderboardListAdapter).addItems(
                items
            )

            if (clearCurrent) {
                view!!.findViewById<RecyclerView>(R.id.leaderboard_list)?.adapter?.notifyDataSetChanged()
            } else {
                view!!.findViewById<RecyclerView>(R.id.leaderboard_list)?.adapter?.notifyItemRangeInserted(insertAt, items.size)
            }
        }
    }

    fun showProgress(loading: Boolean) {
        // Uses view!!, so calling this once the view is gone throws.
        val refreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_list_layout)
        refreshLayout?.let {
            refreshLayout.isRefreshing = loading
        }
    }

    /**
     * Reports whether the refresh spinner is currently showing.
     */
    fun showProgress(): Boolean {
        return view!!.findViewById<SwipeRefreshLayout>(R.id.refresh_list_layout).isRefreshing
    }

    companion object {

        fun newInstance(): GlobalLeaderboardFragment {
            return GlobalLeaderboardFragment()
        }
    }

    inner class GlobalLeaderboardScrollListener(layoutManager: LinearLayoutManager) :
        InfiniteRecyclerViewScrollListener(layoutManager) {

        /**
         * Only the page number is used. It is sent without the clear flag, so the results are
         * appended.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            globalLeaderboardPresenter.fetchGlobalLeaderboardItems(page)
        }
    }

    /**
     * A null user id opens nothing.
     */
    override fun onUserClicked(userId: Int?) {
        if (userId != null) {
            userId.let {
                showUserProfile(it)
            }
        }
    }

    fun showUserProfile(userId: Int) {
        val fragment = UserProfileFragment.newInstance(userId)
        val fragmentManager = fragmentManager
        fragmentManager?.let {
            val transaction = it.beginTransaction()
            // The arguments are enter, exit, pop-enter and pop-exit: the profile slides up on open
            // and slides down when popped. The profile replaces toolbar_fragment_container under
            // this fragment's tag and is added to the back stack, so Back returns to the
            // leaderboard.
            transaction.setCustomAnimations(
                R.anim.slide_up,
                android.R.anim.fade_out,
                android.R.anim.fade_in, R.anim.slide_down
            )
                .replace(R.id.toolbar_fragment_container, fragment, tag)
                .addToBackStack(null).commit()
        }

    }

    /**
     * A null message shows nothing.
     */
    fun showError(msg: String?) {
        msg?.let {
            ActivityUtils.showError(context, it)
        }
    }

}
