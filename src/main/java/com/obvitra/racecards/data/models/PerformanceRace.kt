/*
 * Race details of one run as nullable strings; the JSON key race_type fills the type property.
 */
package com.obvitra.racecards.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PerformanceRace (

    var track: String? = null,

    var race_number: String? = null,

    @SerializedName("race_type")
    var type: String? = null
) : Serializable
