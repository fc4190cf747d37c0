/*
 * Toggles following of a user's stable and loads pages of followed and follower stables, then
 * passes the results back to the fragment it holds. The unfollow uses a Retrofit callback. Follow
 * and loading run as RxJava Singles on the io scheduler and are observed on the main thread. After
 * a successful follow or unfollow, the logged-in user's follow list in UserController is updated
 * before the fragment is told.
 */
package com.obvitra.user

import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.common.ActivityUtils
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.Follow
import com.obvitra.user.data.models.FollowUser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class UserStableFollowsPresenter(var userStableFollowsFragment: UserStableFollowsFragment) {

    /**
     * A null user or one not being followed takes the follow branch, which then posts a follow
     * with a null user.
     */
    fun toggleFollowForUser(user: FollowUser?) {
        if (user != null && user.isFollowing) {
            // Without a follow id there is no follow record to delete, so the call returns with no
            // request and no message.
            if (user.followId == null) {
                return
            }
            // Retrofit runs enqueue callbacks on the Android main thread, so they can update the
            // fragment directly.
            UsersApiClient.getInstance().unfollowStable(user.followId!!)
                .enqueue(object : Callback<String> {
                    // Runs for any HTTP response; an error status counts as a failed unfollow.
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        // Wrapping the response in HttpException sends HTTP errors to the same
                        // failure message as network errors.
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        // Local state is cleared before the logged-in user's list and the fragment
                        // are updated; with no logged-in user the list step is skipped.
                        user.isFollowing = false
                        UserController.getInstance().loggedInUser?.removeFollowUser(user)
                        userStableFollowsFragment.didUnfollowUser(user)
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        ActivityUtils.showError(userStableFollowsFragment.context, "Unable to unfollow stable")
                    }
                })
        } else {
            // The Follow is built by position: the second argument is the logged-in user's id and
            // the fourth is the target's user id, and either may be null.
            UsersApiClient.getInstance().followStable(
                Follow(
                    null,
                    UserController.getInstance().loggedInUser?.id,
                    null,
                    user?.userId
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ follow ->
                    user?.isFollowing = true
                    // Keeping the server's follow id lets a later toggle on this user take the
                    // unfollow path.
                    user?.followId = follow.id
                    // The new list entry takes its ids from the server's Follow and its stable
                    // name and points from the passed user.
                    UserController.getInstance().loggedInUser?.addFollowUser(
                        FollowUser(
                            followId = follow.id,
                            userId = follow.userId,
                            ownerId = follow.ownerId.toString(),
                            stableName = user?.stableName,
                            stablePoints = user?.stablePoints
                        )
                    )
                    userStableFollowsFragment.didFollowUser(user)
                }, {
                    ActivityUtils.showError(userStableFollowsFragment.context, "Unable to follow stable")
                })
        }
    }

    fun loadFollowingStables(page: Int) {
        WaitDialog.show(userStableFollowsFragment.context, "Loading")
        // Page size is fixed at 25; the fragment gets this page's results and the total count, or
        // 0 when the count is absent.
        UsersApiClient.getInstance().getUserFollowsUsers(page, 25)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ follows ->
                userStableFollowsFragment.showFollowingStables(follows.results, follows.count ?: 0)
            }, { throwable ->
                WaitDialog.dismiss()
                // Non-HTTP errors and 404 responses only dismiss the dialog; any other HTTP status
                // also shows an error.
                if (throwable is HttpException) {
                    if (throwable.code() != 404) {
                        ActivityUtils.showError(userStableFollowsFragment.context, "Unable to fetch following stables")

                    }
                }
            })
    }

    fun loadFollowerStables(page: Int) {
        WaitDialog.show(userStableFollowsFragment.context, "Loading")
        UsersApiClient.getInstance().getUserFollowers(page, 25)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ follows ->
                userStableFollowsFragment.showFollowerStables(follows.results, follows.count ?: 0)
            }, { throwable ->
                WaitDialog.dismiss()
                if (throwable is HttpException) {
                    if (throwable.code() != 404) {
                        ActivityUtils.showError(userStableFollowsFragment.context, "Unable to fetch follower stables")
                    }
                }
            })
    }

}
