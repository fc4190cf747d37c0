/*
 * Loads one page of leaderboard items from the API client on an IO thread and delivers the result
 * to the fragment on the main thread. The fragment's progress state doubles as a lock: while it
 * reports loading, further fetch calls return null instead of starting a request. Each returned
 * item is flagged as followed when the logged-in user's follow map holds its id.
 */
package com.obvitra.globalleaderboard

import com.obvitra.globalleaderboard.api.GlobalLeaderboardApiClient
import com.obvitra.user.UserController

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class GlobalLeaderboardPresenter(
    var globalLeaderboardFragment: GlobalLeaderboardFragment) {

    fun fetchGlobalLeaderboardItems(page: Number = 1, clearOnLoad: Boolean = false): Disposable? {

        if (globalLeaderboardFragment.showProgress()) {
            return null
        }

        globalLeaderboardFragment.showProgress(true)

        return GlobalLeaderboardApiClient.getInstance().getLeaderboardItems(page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterSuccess { globalLeaderboardFragment.showProgress(false)}
            .doOnError { globalLeaderboardFragment.showProgress(false) }
            .subscribe({ res ->
                if (res?.results == null) {
                    globalLeaderboardFragment.showError("Unable to fetch leaderboard items")
                    // Progress is still cleared here, because doAfterSuccess runs after this
                    // consumer returns.
                    return@subscribe
                }

                res.results?.forEach {
                    val isFollowing: Boolean =
                        UserController.getInstance().loggedInUser?.followUsersMap?.containsKey(it.id)
                            ?: false

                    it.isFollowing = isFollowing
                }

                // When clearOnLoad is true the current rows are replaced; when it is false this
                // page is appended.
                globalLeaderboardFragment.addLeaderboardItems(res.results!!, clearCurrent = clearOnLoad)
                globalLeaderboardFragment.showProgress(false)
            }, { err ->
                if ((err as? HttpException)?.code() != 404) {
                    globalLeaderboardFragment.showError("Unable to fetch leaderboard items")
                }
            })
    }
}
