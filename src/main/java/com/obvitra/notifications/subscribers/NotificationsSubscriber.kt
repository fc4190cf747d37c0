/*
 * Passes each UserNotificationsUpdated event from EventBus to the fragment given at construction,
 * which then refreshes its notifications list.
 */
package com.obvitra.notifications.subscribers

import com.obvitra.notifications.NotificationsFragment
import com.obvitra.notifications.events.UserNotificationsUpdated
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotificationsSubscriber(val notificationsFragment: NotificationsFragment) {

    /**
     * MAIN mode delivers the event on Android's main thread, so the fragment can update its views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserNotificationsUpdated(event: UserNotificationsUpdated) {
        notificationsFragment.refreshNotificationsList()
    }
}
