/*
 * Turns password-reset result events from the event bus into on-screen feedback for the account
 * settings dialog. Both handlers run on the main thread because they touch the UI. Success shows a
 * message on the fragment's view, and failure shows an error through its context.
 */
package com.obvitra.settings.subscribers

import com.obvitra.common.ActivityUtils
import com.obvitra.settings.AccountSettingsDialogFragment
import com.obvitra.user.events.Auth0UserPasswordResetEmailSent
import com.obvitra.user.events.Auth0UserPasswordResetError

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountSettingsSubscriber(val fragment: AccountSettingsDialogFragment) {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserPasswordResetEmailSent(event: Auth0UserPasswordResetEmailSent) {
        ActivityUtils.showMsg(fragment.view, "Password Reset Email Sent")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserPasswordResetEmailError(event: Auth0UserPasswordResetError) {
        ActivityUtils.showError(fragment.context, "Unable to Reset Password")
    }
}
