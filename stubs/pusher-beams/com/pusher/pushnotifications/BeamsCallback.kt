// Stand-in for com.pusher.pushnotifications.BeamsCallback of Pusher Beams (push-notifications-android; its
// firebase-jobdispatcher dependency is served by no registry): the result of an asked-for change.
package com.pusher.pushnotifications

interface BeamsCallback<V, E> {
    fun onSuccess(vararg values: V)
    fun onFailure(error: E)
}
