/*
 * Holds user profile fields read from JSON and implements java.io.Serializable.
 */
package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * isAdmin defaults to false; deposit_limit needs no annotation because its name already matches
 * the JSON key.
 */
data class UserProfile(
    var id: Int? = null,
    var birthdate: String? = "",
    @SerializedName("zip_code") var zipCode: String? = "",
    @SerializedName("stable_name") var stableName: String? = null,
    var country: String? = null,
    @SerializedName("is_admin") var isAdmin: Boolean = false,
    var deposit_limit: Int? = null
) : Serializable
