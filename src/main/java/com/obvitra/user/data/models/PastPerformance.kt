/*
 * Gson-mapped result of one past race, with its date, game, track, score, rank and points.
 */
package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Unlike its sibling models, it is not Serializable, and every constructor argument has no default
 * value.
 */
data class PastPerformance(
        var id: Int?,
        var score: Float?,
        @SerializedName("race_date") var raceDate: Date?,
        @SerializedName("game_name") var gameName: String?,
        @SerializedName("game_id") var gameId: Int?,
        @SerializedName("track_code") var trackCode: String?,
        var rank: Int?,
        var points: Float?
)
