// Stand-in for com.pusher.pushnotifications.auth.AuthDataGetter of Pusher Beams (push-notifications-android; its
// firebase-jobdispatcher dependency is served by no registry): supplies the token request's credentials.
package com.pusher.pushnotifications.auth

interface AuthDataGetter {
    fun getAuthData(): AuthData
}
