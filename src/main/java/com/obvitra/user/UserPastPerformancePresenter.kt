/*
 * Shows a stable leaderboard on the past-performance screen and lets the logged-in user follow or
 * unfollow stable owners. Each method starts a repository or API call and handles the result on
 * the Android main thread. Follow state is kept in two places: each entry's isFollowing flag and
 * the logged-in user's follow records, and the success handlers update both. Failures only show an
 * error.
 */
package com.obvitra.user

import com.obvitra.common.ActivityUtils
import com.obvitra.games.data.models.Game
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.data.models.LeaderboardStable
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.Follow
import com.obvitra.user.data.models.FollowUser

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class UserPastPerformancePresenter(var userPastPerformanceFragment: UserPastPerformanceFragment) {

    fun showTopTenForGame(game: Game) {
        // Asks for ten leaderboard entries and observes on the main thread because the handler
        // adds fragment rows.
        StablesRepository.getInstance().getLeaderboard(game, pageSize = 10, notify = true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({leaderboardStables ->

                // decorate stables with information if current user is following stable owner
                // or not
                for (stable in leaderboardStables) {
                    if(stable != null) {
                        val loggedInUser = UserController.getInstance().loggedInUser
                        // With no logged-in user or no follow map the flag is false, so every
                        // stable then shows as not followed.
                        stable.isFollowing = loggedInUser?.followUsersMap?.containsKey(stable.user) ?: false
                    }
                }

                // copy the owning user between entries that share the same stable id
                val processedStables = ArrayList(leaderboardStables)
                for (stable in processedStables) {
                    for (stable1 in leaderboardStables) {
                        // The fallbacks differ (-1 against -2), so an entry with a null id never
                        // matches, not even itself, and keeps its own user. An entry with an id
                        // also matches itself, so for ids [5, 5] both entries end up with the user
                        // of the last entry whose id is 5.
                        if ((stable!!.id ?: -1) == (stable1!!.id ?: -2)){
                            stable.user = stable1.user
                        }
                    }

                    // add stable to the list
                    userPastPerformanceFragment.addStableRow(stable!!)
                }
            }, {
                ActivityUtils.showError(userPastPerformanceFragment.context, "Unable to fetch leaderboard")
            })
    }

    /**
     * On failure callback is never invoked; only an error is shown.
     */
    fun fetchStable(stableId: Int?, callback: (Stable) -> Unit) {
        StablesRepository.getInstance().getStableById(stableId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback(it)
            }, {
                ActivityUtils.showError(userPastPerformanceFragment.context, "Unable to fetch stable")
            })
    }

    fun followStable(leaderboardStable: LeaderboardStable, callback: () -> Unit) {
        // The logged-in user's id is the follower and the entry's user is the owner being
        // followed; the request runs on the IO scheduler.
        UsersApiClient.getInstance().followStable(Follow(null,
                UserController.getInstance().loggedInUser?.id, null, leaderboardStable.user))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                leaderboardStable.isFollowing = true
                // callback runs after isFollowing is set but before the new record is added to the
                // logged-in user.
                callback()
                // The record is built from the ids the server returns, with ownerId turned into a
                // string.
                UserController.getInstance().loggedInUser?.addFollowUser(FollowUser(it.id,
                        it.userId, "${it.ownerId}", leaderboardStable.stable_name))
                userPastPerformanceFragment.activity?.let { activity -> ActivityUtils.showMsg(activity, "You are now following ${leaderboardStable.stable_name}") }
            }, {
                ActivityUtils.showError(userPastPerformanceFragment.context, "Unable to follow stable")
            })
    }

    fun unfollowStable(leaderboardStable: LeaderboardStable,  followUser: FollowUser, callback: () -> Unit) {
        // followId must be non-null; this call goes through Retrofit's enqueue, not RxJava.
        UsersApiClient.getInstance().unfollowStable(followUser.followId!!)
            .enqueue(object: Callback<String> {
                // Retrofit calls onResponse for any HTTP status; an error status counts as a
                // failed unfollow.
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // Sending the error to onFailure leaves isFollowing and the follow records
                    // unchanged.
                    if (!response.isSuccessful) return onFailure(call, HttpException(response))
                    leaderboardStable.isFollowing = false
                    callback()
                    UserController.getInstance().loggedInUser?.removeFollowUser(followUser)
                    userPastPerformanceFragment.activity?.let { activity -> ActivityUtils.showMsg(activity, "You have unfollowed ${leaderboardStable.stable_name}") }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    ActivityUtils.showError(userPastPerformanceFragment.context, "Unable to unfollow stable")
                }
            })
    }
}
