/*
 * Pairs a user with Auth0 credentials whose tokens feed loginAndFetchUser.
 */
package com.obvitra.user.events

import com.auth0.android.result.Credentials
import com.obvitra.user.data.models.User

class Auth0UserLoginEvent(user: User, cred: Credentials) : UserEvent(user) {
    var credentials: Credentials = cred
}
