/*
 * Builds the text pieces of a race-card heading from a Race's optional fields.
 */
package com.obvitra

import android.view.View

import com.obvitra.racecards.data.models.Race
import com.obvitra.racecards.data.models.Runner

class RaceCardUtils {

    companion object {
        /**
         * Appends to the given list and returns that same list, adding number, type description,
         * distance, then surface, and skipping null fields. For example, race_number 3 with
         * surface "T" adds "R3" and "Turf". Surface codes other than D and T are added unchanged.
         */
        fun getRaceTitle(race: Race, titleItems: ArrayList<String>): ArrayList<String> {
            race.race_number?.let { titleItems.add("R${it.toInt()}") }
            race.race_type_description?.let { titleItems.add(it) }
            race.distance?.let {
                titleItems.add(HorseDetailUtils.changeDistanceToMileFurlong(it))
            }
            race.surface?.let {
                val surface = if(it == "D") "Dirt" else if(it == "T") "Turf" else it
                titleItems.add(surface)
            }
            return titleItems
        }

        fun getRunnerUI(view: View, runner: Runner) {

        }
    }
}
