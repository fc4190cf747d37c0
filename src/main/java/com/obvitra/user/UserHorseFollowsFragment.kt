/*
 * Shows the user's followed horses as an endless list, fetched 25 at a time from the users API.
 * onCreateView wires a RecyclerView with the list adapter and a scroll listener, then loads page
 * 1. Each later page comes from the scroll listener through loadFollowingHorses, which appends the
 * results to the adapter and announces the inserted range. Row taps come back through
 * onItemClicked, which looks up the runner and opens its details screen. All page loads share one
 * CompositeDisposable, which is cleared when the view is destroyed.
 */
package com.obvitra.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.common.components.InfiniteRecyclerViewScrollListener
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.racecards.data.source.RacecardRepository
import com.obvitra.stables.HorseDetailsFragment
import com.obvitra.user.api.UsersApiClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

/**
 * Acts both as the screen and as the row-click listener that the adapter calls back into.
 */
class UserHorseFollowsFragment : FullscreenFragment(), FollowItemClickListener {
    /**
     * Holds the page-load subscriptions so onDestroyView can drop them all at once.
     */
    private val disposables = CompositeDisposable()

    companion object {
        fun newInstance(): UserHorseFollowsFragment {
            return UserHorseFollowsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_user_horse_follows, container, false)
        // The adapter gets this fragment both for row clicks and for showing follow and unfollow
        // messages.
        val followsListAdapter =
            UserHorseFollowsListAdapter(this)

        val followsRecyclerView = view.findViewById<RecyclerView>(R.id.follows_list)
        followsRecyclerView?.let {
            followsRecyclerView.layoutManager =
                LinearLayoutManager(followsRecyclerView.context)
            // The cast is needed because layoutManager is typed as the general LayoutManager; the
            // listener asks for further pages as the user scrolls.
            followsRecyclerView.addOnScrollListener(FollowScrollListener(followsRecyclerView.layoutManager as LinearLayoutManager))
            followsRecyclerView.adapter = followsListAdapter
        }

        // The first page is requested on every view creation, while the adapter is still empty.
        loadFollowingHorses(1)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A page still loading when the view goes is dropped; a new view loads page 1 again.
        disposables.clear()
    }

    fun loadFollowingHorses(page: Int) {
        WaitDialog.show(context, "Loading")
        // The request runs on the IO scheduler, and its result comes back on the main thread,
        // where the views are touched.
        disposables.add(UsersApiClient.getInstance().getUserFollowsHorses(page, 25)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                { followsListResponse ->
                    WaitDialog.dismiss()
                    // -1 when the list or its adapter isn't available
                    val indexStart = requireView().findViewById<RecyclerView>(R.id.follows_list)?.adapter?.itemCount ?: -1
                    // The count is read before addItems, so it marks where the new rows start:
                    // with 25 rows shown and a page of 25, rows 25 to 49 are announced.
                    if (indexStart >= 0) {
                        (view?.findViewById<RecyclerView>(R.id.follows_list)?.adapter as UserHorseFollowsListAdapter).addItems(
                            followsListResponse.results
                        )
                        // The insert notice is posted to the list's message queue, so it runs on a
                        // later turn of the main loop instead of inside this callback.
                        requireView().findViewById<RecyclerView>(R.id.follows_list)?.post {
                            requireView().findViewById<RecyclerView>(R.id.follows_list)?.adapter?.notifyItemRangeInserted(indexStart, followsListResponse.results.size)
                        }
                    }
                },
                { error ->
                    WaitDialog.dismiss()
                    // Only an HttpException carried as the cause, with a status other than 404,
                    // shows an error. A 404 or any other failure ends quietly, with the dialog
                    // closed.
                    if (error.cause is HttpException &&
                        (error.cause as HttpException).code() != 404
                    ) {
                        ActivityUtils.showError(
                            this.context,
                            "Unable to fetch following horses"
                        )
                    }
                }
            ))
    }

    override fun onItemClicked(followItemId: String?) {
        followItemId?.also {
            // The runner is looked up by the horse's external id and then opens the horse details
            // screen. A failed lookup does nothing, and both end paths close the wait dialog.
            RacecardRepository.instance.getRunnerByExternalId(it).observeOn(
                AndroidSchedulers.mainThread()
            )
                .doOnError { WaitDialog.dismiss() }
                .doOnComplete { WaitDialog.dismiss() }
                .subscribe({ runner ->
                    show(
                        activity as MainActivity,
                        HorseDetailsFragment.newInstance(runner, null, null, null, false),
                        null
                    )
                }, {})
        }

    }

    /**
     * Declared inner so onLoadMore can call the fragment's loader with the page number the base
     * listener passes in.
     */
    inner class FollowScrollListener(layoutManager: LinearLayoutManager) :
        InfiniteRecyclerViewScrollListener(layoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            loadFollowingHorses(page)
        }
    }

    /**
     * The adapter calls this after a follow or unfollow succeeds; a null message is ignored.
     */
    fun showMsg(msg: String?) {
        msg?.also {
            // A follow answered after the screen was left shows nothing.
            (activity as MainActivity?)?.showMsg(it)
        }
    }
}
