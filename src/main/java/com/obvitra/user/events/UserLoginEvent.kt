/*
 * Empty marker event; UserSubscriber's sticky handler dismisses the wait dialog and goes home.
 */
package com.obvitra.user.events

class UserLoginEvent
