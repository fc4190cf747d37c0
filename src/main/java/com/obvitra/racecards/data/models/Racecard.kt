/*
 * Holds one day's card of races at a track and derives its first, last and next race. init sorts
 * races by race_number and picks the next race from each Race's cached time until post, so each
 * race's own init must have run first. compareRaceDates compares dates by day only.
 */
package com.obvitra.racecards.data.models

import com.obvitra.tracks.data.models.Track
import java.io.Serializable
import java.util.Date
import org.joda.time.DateTimeComparator

data class Racecard(
    var id: Int? = null,

    var track: Track? = null,

    var race_date: Date? = null,

    var races: ArrayList<Race> = ArrayList(),

    var runners: ArrayList<Runner> = ArrayList(),

    var created_at: Date? = null,
    var updated_at: Date? = null): Serializable {

    var firstRace: Race? = null
    var lastRace: Race? = null
    var nextRace: Race? = null

    private var racesInOrder: List<Race> = listOf()

    fun init() {
        // sortedBy places races with a null race_number first.
        racesInOrder = races.sortedBy { it.race_number }
        if (racesInOrder.isNotEmpty()) {
            firstRace = racesInOrder.first()
            lastRace = racesInOrder.last()

            // A race without a cached post time maps to -1 and is never chosen as next.
            val futureRaces = racesInOrder.filter { (it.getTimeUntilPost()?.toDurationMillis() ?: -1L) > 0 }
            // If no race is upcoming, nextRace keeps whatever value it had before.
            if (futureRaces.isNotEmpty()) {
                nextRace = futureRaces.first()
            }
        }
    }

    fun isLastRace(race: Race): Boolean {
        // Uses data-class equality, so any race with equal property values also matches.
        return race == lastRace
    }

    companion object {

        /**
         * Both null gives 0; with the flag set, only d2 null gives 0; any other null case gives
         * -1; otherwise times of day are ignored.
         */
        fun compareRaceDates(d1: Date?, d2: Date?, ifFirstPresentSecondNullSame: Boolean = true): Int {
            if (d1 == null && d2 == null) return 0
            if (ifFirstPresentSecondNullSame && d1 != null && d2 == null) return 0
            return if (d1 != null && d2 != null) {
                DateTimeComparator.getDateOnlyInstance().compare(d1, d2)
            } else {
                -1
            }
        }
    }
}
