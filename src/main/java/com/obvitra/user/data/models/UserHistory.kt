/*
 * Holds one stable's score, rank and averages, nesting its finishes as a UserFinishes object.
 */
package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName

/**
 * finishes is the only non-nullable property.
 */
data class UserHistory(
    var id: Int?,
    @SerializedName("stable_name") var stableName: String?,
    var score: Long?,
    var rank: Int?,
    @SerializedName("average_score") var averageScore: Float?,
    @SerializedName("stable_count") var stableCount: Int?,
    var finishes: UserFinishes
)
