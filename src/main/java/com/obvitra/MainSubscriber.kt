/*
 * Receives EventBus events and forwards each one to a method on the MainActivity it holds, or to
 * that activity's presenter. Handlers with no thread mode run on the posting thread. Those marked
 * MAIN are delivered on the main thread.
 */
package com.obvitra

import android.content.Intent

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.obvitra.notifications.events.UserNotificationsUpdated
import com.obvitra.signup.SignupActivity
import com.obvitra.user.events.CHRIMSUserReturningEvent

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainSubscriber(var activity: MainActivity) {

    /**
     * Default posting mode: this runs on whichever thread posted UpdateUsersStables.
     */
    @Subscribe
    fun onUpdateUsersStables(event: UpdateUsersStables) {
        activity.updateUserStables()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserNotificaitonsUpdated(event: UserNotificationsUpdated) {
        activity.updateNotificationBubble()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowGlobalLeaderboard(event: ShowGlobalLeaderboardEvent) {
        activity.showGlobalLeaderboard(event.hideOthers)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowUserProfile(event: ShowUserProfileEvent) {
        activity.showUserProfile(event.hideOthers)
    }

    /**
     * fetchUserWageringAccount moves the request to io and the results back to main itself, so the
     * posting thread affects only where its started event is posted.
     */
    @Subscribe
    fun onFetchUserWageringAccount(event: FetchUserWageringAccount) {
        activity.presenter.fetchUserWageringAccount()
    }

    @Subscribe
    fun onFetchUserAccountBalance(event: FetchUserAccountBalanceEvent) {
        activity.updateUserAccountBalance()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCHRIMSUserReturning(event: CHRIMSUserReturningEvent) {
        // The returning user travels as Gson JSON under the "returningUser" extra.
        // FLAG_ACTIVITY_NEW_TASK is set because the start goes through the application context
        // rather than the activity.
        val signupIntent = Intent(activity, SignupActivity::class.java)
        signupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        signupIntent.putExtra("returningUser", Gson().toJson(event.user))
        ContextCompat.startActivity(activity.applicationContext, signupIntent, null)
    }

}
