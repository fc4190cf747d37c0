/*
 * Receives taps on notification rows that carry an action.
 */
package com.obvitra.notifications.components

import com.obvitra.notifications.data.models.Notification

interface NotificationClickedListener {

    fun onNotficationClicked(notification: Notification)
}
