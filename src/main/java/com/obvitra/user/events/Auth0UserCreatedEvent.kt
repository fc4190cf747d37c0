/*
 * Signals that an Auth0 user was created, and the handler then logs it in.
 */
package com.obvitra.user.events

import com.obvitra.user.data.models.User

class Auth0UserCreatedEvent(newUser: User) : UserEvent(newUser)
