/*
 * Reacts to login and password-reset events for one activity. An Auth0 login event hands its
 * tokens to UserController. A UserLoginEvent dismisses the wait dialog and navigates home, while
 * login errors and reset outcomes show messages on the activity.
 */
package com.obvitra.user.subscribers

import android.app.Activity
import android.util.Log
import android.widget.Toast

import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.common.ActivityUtils
import com.obvitra.user.UserController
import com.obvitra.user.events.Auth0UserLoginEvent
import com.obvitra.user.events.Auth0UserPasswordResetEmailSent
import com.obvitra.user.events.Auth0UserPasswordResetError
import com.obvitra.user.events.UserLoginErrorEvent
import com.obvitra.user.events.UserLoginEvent

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserSubscriber(private var activity: Activity) {

    @Subscribe
    fun onAuth0UserLoginEvent(event: Auth0UserLoginEvent) {
        UserController.getInstance().loginAndFetchUser(event.user, event.credentials.accessToken, event.credentials.idToken)
    }

    /**
     * With sticky = true, a UserLoginEvent posted sticky before this subscriber registered is
     * still delivered on registration.
     */
    @Subscribe(sticky = true)
    fun onUserLoginEvent(event: UserLoginEvent) {
        WaitDialog.dismiss()
        UserController.getInstance().goToHome(activity)
    }

    /**
     * The default thread mode may run this off the main thread, which is why the toast goes
     * through runOnUiThread.
     */
    @Subscribe
    fun onUserLoginErrorEvent(event: UserLoginErrorEvent) {
        Log.println(Log.DEBUG, "UserLoginErrorEvent", event.msg)
        WaitDialog.dismiss()
        activity.runOnUiThread(Runnable {
            Toast.makeText(activity, event.msg, Toast.LENGTH_LONG).show()
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserPasswordResetEmailSent(event: Auth0UserPasswordResetEmailSent) {
        ActivityUtils.showMsg(activity, "Password Reset Email Sent")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserPasswordResetEmailError(event: Auth0UserPasswordResetError) {
        ActivityUtils.showError(activity, "Unable to Reset Password")
    }
 }
