/*
 * Places a workout as a rank out of a total; either may be null.
 */
package com.obvitra.racecards.data.models

import java.io.Serializable

data class WorkoutRanking(
    var rank: Int? = null,
    var total: Int? = null
)
    : Serializable
