// Stand-in for com.pusher.pushnotifications.auth.AuthData of Pusher Beams (push-notifications-android; its
// firebase-jobdispatcher dependency is served by no registry): what the token request carries.
package com.pusher.pushnotifications.auth

data class AuthData(val headers: Map<String, String>, val queryParams: Map<String, String>)
