/*
 * Holds finishing-position counts and race statistics, mapping snake_case JSON keys to camelCase
 * properties.
 */
package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName

/**
 * No property has a default, so every argument must be given when constructing directly.
 */
data class UserFinishes(
    var win: Int?,
    var place: Int?,
    var show: Int?,
    var fourth: Int?,
    var fifth: Int?,
    @SerializedName("win_percentage") var winPercentage: Float?,
    @SerializedName("total_races") var totalRaces: Int?,
    @SerializedName("average_finish") var averageFinish: Int?,
    @SerializedName("average_points_per_race") var averagePointsPerRace: Float?
)
