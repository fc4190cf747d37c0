// Stand-in for com.pusher.pushnotifications.PusherCallbackError of Pusher Beams (push-notifications-android; its
// firebase-jobdispatcher dependency is served by no registry): why an asked-for change failed.
package com.pusher.pushnotifications

class PusherCallbackError(val message: String, val cause: Throwable?)
