/*
 * Receives push messages through the Pusher FCM messaging service and only logs each arrival,
 * showing nothing to the user.
 */
package com.obvitra.notifications

import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.pusher.pushnotifications.fcm.MessagingService

class NotificationsMessagingService : MessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i("NotificationsService", "Got a remote message \uD83C\uDF89")
    }
}
