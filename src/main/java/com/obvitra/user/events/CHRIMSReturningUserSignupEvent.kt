/*
 * Wraps a returning user as a UserEvent and carries no other data.
 */
package com.obvitra.user.events

import com.obvitra.user.data.models.User

class CHRIMSReturningUserSignupEvent(returningUser: User) : UserEvent(returningUser)
