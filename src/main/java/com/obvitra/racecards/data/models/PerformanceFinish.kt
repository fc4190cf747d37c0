/*
 * Finish result of one run, kept as nullable strings that default to null.
 */
package com.obvitra.racecards.data.models

import java.io.Serializable

data class PerformanceFinish (
    var lengths: String? = null,

    var position: String? = null
) : Serializable
