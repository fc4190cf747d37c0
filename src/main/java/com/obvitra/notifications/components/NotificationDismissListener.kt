/*
 * Separates the request to dismiss a notification from the confirmation that it is gone.
 */
package com.obvitra.notifications.components

import com.obvitra.notifications.data.models.Notification

interface NotificationDismissListener {

    fun onDismissNotification(notification: Notification)
    fun onDismissedNotification(notification: Notification)
}
