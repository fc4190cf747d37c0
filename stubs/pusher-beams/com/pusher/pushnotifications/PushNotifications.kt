// Stand-in for com.pusher.pushnotifications.PushNotifications of Pusher Beams (push-notifications-android; its
// firebase-jobdispatcher dependency is served by no registry): the device's interests and signed-in user, kept
// in memory, with no Beams server behind them.
package com.pusher.pushnotifications

import android.content.Context
import com.pusher.pushnotifications.auth.BeamsTokenProvider

object PushNotifications {
    private var instanceId: String? = null
    private val interests = mutableSetOf<String>()
    private var userId: String? = null
    private var token: String? = null

    @Synchronized
    fun start(context: Context, instanceId: String) {
        this.instanceId = instanceId
    }

    @Synchronized
    fun addDeviceInterest(interest: String) {
        interests.add(interest)
    }

    @Synchronized
    fun setDeviceInterests(interests: Set<String>) {
        this.interests.clear()
        this.interests.addAll(interests)
    }

    @Synchronized
    fun getDeviceInterests(): Set<String> = interests.toSet()

    /** Signs the device in as userId with a token from tokenProvider; another user needs clearAllState first. */
    @Synchronized
    fun setUserId(userId: String?, tokenProvider: BeamsTokenProvider, callback: BeamsCallback<Void, PusherCallbackError>) {
        if (this.userId != null && this.userId != userId) {
            callback.onFailure(PusherCallbackError("Changing the `userId` is not allowed.", null))
            return
        }
        try {
            // The token is fetched on the caller's thread and the callback answered before
            // returning; the library does both in the background.
            token = tokenProvider.fetchToken(userId!!)
        } catch (e: Exception) {
            callback.onFailure(PusherCallbackError("Could not get a Beams token: ${e.message}", e))
            return
        }
        this.userId = userId
        callback.onSuccess()
    }

    /** Forgets the interests and the signed-in user. */
    @Synchronized
    fun clearAllState() {
        interests.clear()
        userId = null
        token = null
    }
}
