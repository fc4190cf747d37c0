package com.obvitra.user.events

import com.auth0.android.result.Credentials
import com.obvitra.user.data.models.User

// Event posted after the auth0_user_id has been retrieved from Auth0
class Auth0UserSignupEvent(newUser: User, cred: Credentials) : UserEvent(newUser) {
    /**
     * Same credentials as the login event, passed on for the backend login after signup.
     */
    var credentials: Credentials = cred
}
