/*
 * Career tallies of starts, wins, seconds, thirds and earnings; every field defaults to null.
 */
package com.obvitra.racecards.data.models

import java.io.Serializable

data class CareerStats(
        var wins: Int? = null,
        var starts: Int? = null,
        var thirds: Int? = null,
        var seconds: Int? = null,
        var earnings: Double? = null
):Serializable
