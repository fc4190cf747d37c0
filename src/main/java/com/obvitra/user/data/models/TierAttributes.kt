/*
 * Holds one tier record that Gson reads from the JSON keys tier, position and achieved_level.
 */
package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName

data class TierAttributes (
    @SerializedName("tier") var tier: String? = null,
    @SerializedName("position") var position: Float? = 0F,
    @SerializedName("achieved_level") var achievedLevel: Boolean? = false
)
