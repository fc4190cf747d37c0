/*
 * Pairs a new user with Auth0 credentials whose access token fetches its profile.
 */
package com.obvitra.user.events

import com.auth0.android.result.Credentials
import com.obvitra.user.data.models.User

class Auth0NewUserLoginEvent(newUser: User, cred: Credentials): UserEvent(newUser) {
    var credentials: Credentials = cred
}
