/*
 * Holds the single user parsed from a user API response.
 */
package com.obvitra.user.data.models

data class UserResponse(
    var user: User? = null
)
