/*
 * Groups a runner's statistics: nested speed and value rankings, horse stats and a CloserLook,
 * plus string ratings and an average point value. Gson reads the snake_case and uppercase JSON
 * keys through SerializedName, while unannotated fields match their own names.
 */
package com.obvitra.racecards.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field defaults to null, so JSON may leave out any key. Serializing succeeds only if each
 * nested type is Serializable too.
 */
data class RunnerStats(
    var risk: String? = null,
    var speed: RunnerRanking? = null,
    var speedDescription: String? = null,
    var value: RunnerRanking? = null,
    var valueDescription: String? = null,
    @SerializedName("running_style")
    var runningStyle: String? = null,
    @SerializedName("drf_starter_id")
    var drfStarterId: String? = null,
    @SerializedName("timeform_rating")
    var timeformRating: String? = null,
    @SerializedName("trainer_jockey_rating")
    var trainerJockeyRating: String? = null,
    @SerializedName("horse_stats")
    var horseStats: HorseStats? = null,
    @SerializedName("DRF")
    var drf: CloserLook? = null,
    @SerializedName("AVG_SD_PTS")
    var averageSDPoint: Double? = null
)
    : Serializable
