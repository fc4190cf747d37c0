/*
 * Carries the personal details for a user status check, serialized by Gson.
 */
package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName

/**
 * Omitted constructor arguments become empty strings rather than null.
 */
data class UserCheckStatus(
    @SerializedName("firstName") var firstName: String? = "",
    @SerializedName("lastName") var lastName: String? = "",
    @SerializedName("dateOfBirth") var dateOfBirth: String? = "",
    @SerializedName("email") var email: String? = "",
    @SerializedName("postcode") var postcode: String? = "",
    @SerializedName("mobile") var mobile: String? = ""
)
