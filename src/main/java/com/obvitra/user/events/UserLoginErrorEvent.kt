/*
 * Login failure event whose message has a default; UserSubscriber toasts it.
 */
package com.obvitra.user.events

class UserLoginErrorEvent (errorMsg: String = "Unable to login user at this time") : UserErrorEvent(errorMsg)
