package com.obvitra.user.events

import com.obvitra.user.data.models.User

// Event posted when creating the wagering account for a signed-up user failed
class CHRIMSUserReturningEvent(returningUser: User) : UserEvent(returningUser)
