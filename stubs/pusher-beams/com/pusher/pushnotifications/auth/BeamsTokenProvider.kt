// Stand-in for com.pusher.pushnotifications.auth.BeamsTokenProvider of Pusher Beams (push-notifications-android;
// its firebase-jobdispatcher dependency is served by no registry): gets a Beams token for a user.
package com.pusher.pushnotifications.auth

class BeamsTokenProvider(private val authUrl: String, private val authDataGetter: AuthDataGetter) {

    /**
     * The real one asks authUrl, with the getter's credentials, to sign a token for userId. No auth
     * server is reached here: the bearer credential itself serves as the token, and a request
     * without one is refused as the server would refuse it.
     */
    fun fetchToken(userId: String): String {
        val authorization = authDataGetter.getAuthData().headers["Authorization"].orEmpty()
        return authorization.removePrefix("Bearer ").ifEmpty {
            throw IllegalStateException("$authUrl refused user $userId: no credentials")
        }
    }
}
