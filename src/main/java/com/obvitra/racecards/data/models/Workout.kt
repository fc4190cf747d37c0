/*
 * Describes one workout by its date, type, track, timing and ranking, all optional.
 */
package com.obvitra.racecards.data.models

import java.io.Serializable
import java.util.Date

/**
 * Serializing succeeds only if the nested track and ranking are Serializable.
 */
data class Workout(
    var date: Date? = null,
    var type: String? = null,
    var track: WorkoutTrack? = null,
    var timing: Int? = null,
    var ranking: WorkoutRanking? = null
)
    : Serializable
