/*
 * Wraps a single optional message and implements java.io.Serializable.
 */
package com.obvitra.user.data.models

import java.io.Serializable

data class UserCheckStatusResponse(
    var message: String? = null,
) : Serializable
