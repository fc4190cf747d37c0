// Stand-in for com.pusher.pushnotifications.fcm.MessagingService of Pusher Beams (push-notifications-android; its
// firebase-jobdispatcher dependency is served by no registry): the Firebase messaging service an app extends to
// receive its pushes in onMessageReceived.
package com.pusher.pushnotifications.fcm

import com.google.firebase.messaging.FirebaseMessagingService

open class MessagingService : FirebaseMessagingService()
