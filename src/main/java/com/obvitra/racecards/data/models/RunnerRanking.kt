/*
 * Holds a runner's rank, detail and denominator as optional strings.
 */
package com.obvitra.racecards.data.models

import java.io.Serializable

data class RunnerRanking(
    var rank: String? = null,
    var detail: String? = null,
    var denominator: String? = null
)
    : Serializable
