package com.obvitra.notifications.events

/**
 * Carries no data; receivers reload the notifications themselves.
 */
class UserNotificationsUpdated {
    //Event posted when the user's notifications have been updated
}
