/*
 * Toggles whether the logged-in user follows the stable owner behind a leaderboard row, calling
 * the users API and then updating the row's isFollowing flag, the user's follow list and the
 * owning fragment. The row's flag picks the direction: unfollow needs the FollowUser mapped under
 * the row's user, while follow builds one from the server's reply. Failures only show an error and
 * change no local state.
 */
package com.obvitra.stables

import com.obvitra.common.ActivityUtils
import com.obvitra.stables.data.models.LeaderboardStable
import com.obvitra.user.UserController
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.Follow
import com.obvitra.user.data.models.FollowUser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class LeadboardListPresenter {
  /**
   * Receives the success callbacks and supplies the context for error toasts.
   */
  var leadboardListFragment: LeadboardListFragment

  constructor(leadboardListFragment: LeadboardListFragment) {
    this.leadboardListFragment = leadboardListFragment
  }

  fun toggleFollowForItem(leaderboardItem: LeaderboardStable?) {
    val unfollowUserObj: FollowUser?
    val loggedInUser = UserController.getInstance().loggedInUser
    // Looked up before branching so the unfollow callback can remove this exact object from the
    // user's follows.
    unfollowUserObj = loggedInUser?.followUsersMap?.get(leaderboardItem?.user)
    if (leaderboardItem != null && leaderboardItem.isFollowing) {
      // With no mapped FollowUser, or one without a followId, no request is sent and nothing is
      // shown.
      if (unfollowUserObj != null) {
        unfollowUserObj.followId?.let { followId ->
          UsersApiClient.getInstance().unfollowStable(followId)
            .enqueue(object : Callback<String> {
              override fun onResponse(call: Call<String>, response: Response<String>) {
                // Local state changes only after the server answers with success, so the row
                // keeps its old state until then and on an error status.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                leaderboardItem.isFollowing = false
                UserController.getInstance().loggedInUser?.removeFollowUser(unfollowUserObj)
                leadboardListFragment.didUnfollowLeaderboardItem(leaderboardItem)
              }

              override fun onFailure(call: Call<String>, t: Throwable) {
                ActivityUtils.showError(leadboardListFragment.getContext(), "Unable to unfollow stable")
              }

            })
        }
      }
    } else {
      // Also reached when the item is null; the Follow sent carries only the user's id and the
      // row's user.
      UsersApiClient.getInstance().followStable(Follow(null,
        UserController.getInstance().loggedInUser?.id,
        null, leaderboardItem?.user))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          { follow: Follow ->
            if (leaderboardItem != null)
              leaderboardItem.isFollowing = true
            // The stored FollowUser takes its ids from the server's reply rather than from the
            // row.
            UserController.getInstance().loggedInUser?.addFollowUser(
              FollowUser(follow.id, follow.userId, follow.ownerId.toString(),
                leaderboardItem?.stable_name))
            leadboardListFragment.didFollowLeaderboardItem(leaderboardItem)
          },
          { e: Throwable? ->
            ActivityUtils.showError(leadboardListFragment.getContext(), "Unable to follow stable")
          }
        )
    }
  }
}
