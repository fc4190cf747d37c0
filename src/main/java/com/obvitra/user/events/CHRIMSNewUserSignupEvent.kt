package com.obvitra.user.events

import com.obvitra.user.data.models.User

// Event posted after a user is registered in CCI (our CHRIMS)
class CHRIMSNewUserSignupEvent(newUser: User) : UserEvent(newUser)
