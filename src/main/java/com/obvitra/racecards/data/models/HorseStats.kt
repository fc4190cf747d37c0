/*
 * Nullable weight, form and rating values, all Serializable.
 */
package com.obvitra.racecards.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class HorseStats(
        var weightText: String? = null,
        @SerializedName("formFigures")
        var totalFormFigures: String? = null,
        var timeFormComment: String? = null,
        var timeFormStarRating: Int? = null
):Serializable
