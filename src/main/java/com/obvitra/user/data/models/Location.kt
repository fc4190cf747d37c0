package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable postal address mapped by Gson; only zip_code and country carry explicit JSON keys.
 */
data class Location(
    var address1: String? = null,
    var address2: String? = null,
    var city: String? = null,
    var state: String? = null,
    @SerializedName("zip_code") var zipCode: String? = null,
    @SerializedName("country") var country: String? = ""
) : Serializable
