package com.obvitra.user.events

import com.obvitra.user.data.models.User

/**
 * Base of the events that carry the user being logged in or signed up.
 */
open class UserEvent(var user: User)
