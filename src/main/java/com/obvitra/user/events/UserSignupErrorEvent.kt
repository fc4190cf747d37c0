/*
 * Signup failure message, which UserSignupSubscriber shows on the activity after dismissing the
 * wait dialog.
 */
package com.obvitra.user.events

class UserSignupErrorEvent (errorMsg: String) : UserErrorEvent(errorMsg)
