/*
 * Records the track id, distance and condition of a workout as optional strings.
 */
package com.obvitra.racecards.data.models

import java.io.Serializable

data class WorkoutTrack(
    var id: String? = null,
    var distance: String? = null,
    var condition: String? = null
)
    : Serializable
