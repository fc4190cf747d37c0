package com.obvitra.racecards.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

data class Runner(
    var id: Int? = null,
    var external_id: String? = null,
    var name: String? = null, // runner's name
    var racecard: Int? = null,
    var scratched: Boolean = false, // is the horse scratched? (t/f)
    var scratched_datetime: Date? = null, // if scratched, when?
    var post_position: Int? = null, // this horse's post position per race card
    var program_number: String? = null, // this horse's program number -- not always the same as the post position. We make this a String because sometimes the program number can look strange, like "4a"
    var trainer: String? = null, // this horse's trainer's name
    var jockey: String? = null, // this horse's jockey's name
    var owner: String? = null, // this horse's owner's name(s)
    var race_number: Int? = null,
    var odds: String? = null, // this horse's odds if any, may or may not be present
    var salary: Double? = null, // this horse's salary in that race, if available
    var coupled: Boolean = false, // if this race is coupled it means this horse belongs to an entry with more than one horse
    var coupled_indicator: String? = null, // indicator shared by the horses of the same coupled entry
    var created_at: Date? = null,
    var updated_at: Date? = null,
    var margin: Double? = null,
    var score: String? = null,
    var finish: Int? = null, // finish position
    var disqualified: Boolean = false, // was this horse disqualified (t/f)
    var career_stats: CareerStats? = null,
    var pedigree: Pedigree? = null,
    var past_performance: ArrayList<Performance> = ArrayList(), // collection of past performances
    var workouts: ArrayList<Workout> = ArrayList(), // collection of past workouts
    var stable_count: Int? = null,
    var total_stables: Int? = null,
    @SerializedName("formFigures")
    var runnerFormFigures : String? = null,
    @SerializedName("custom_stats")
    var runner_stats: RunnerStats? = null, // stats for this runner
    var has_details: Boolean = false, // whether the detailed version of this runner has been loaded
    var silkImage: String? = null
) : Serializable {
    /**
     * Checks whether this runner is coupled with the given runner.
     */
    fun isPairedWith(otherRuner: Runner): Boolean {
        // A runner outside a coupled entry is never paired with anything, itself included.
        if (!coupled) {
            return false
        }
        val myIndicator = coupled_indicator
        val myRace = race_number
        // Without an indicator, the only match is a runner equal to this one with the same program
        // number and a non-null race number.
        if (myIndicator == null) {
            return equals(otherRuner) && (getProgramNumberAsInt() ?: -1) == (otherRuner.getProgramNumberAsInt() ?: -2) && myRace != null && myRace == otherRuner.race_number
        }
        // With an indicator, the runner itself is excluded and matches need the same indicator and
        // the same non-null race number.
        return (!equals(otherRuner)) && myIndicator == otherRuner.coupled_indicator && myRace != null && myRace == otherRuner.race_number
    }

    /**
     * Returns the runners of the given list that are paired with this entry.
     */
    fun pairedEntriesIn(runners: List<Runner>): List<Runner> {
        // The result keeps the order of the given list.
        return runners.filter {
            isPairedWith(it)
        }
    }

    fun getProgramNumberAsInt(): Int? {
        try {
            // Letters and spaces are dropped before parsing, so "4a" gives 4. Anything still not a
            // valid Int, such as an empty result or an overflowing number, returns null.
            return program_number?.replace("[A-Za-z ]".toRegex(), "")?.toInt()
        } catch (e: Exception) {}
        return null
    }

    companion object {
        fun sort(
            runners: ArrayList<Runner>,
            sortOption: SortOptions,
            asc: Boolean,
            reverseSecondarySort: Boolean
        ): ArrayList<Runner> {

            // Each sortedBy is stable, so the last key is the primary one. Runners sort by race
            // number, then numeric program number, then the raw program number string, so "4" and
            // "4a" stay in a fixed order.
            var sorted = runners
                .sortedBy {
                    // A null program number sorts ahead of any real one.
                    it.program_number ?: "\u0001"
                }
                .sortedBy {
                    it.getProgramNumberAsInt() ?: Int.MIN_VALUE
                }
                .sortedBy {
                    it.race_number ?: Int.MIN_VALUE
                }

            if (reverseSecondarySort) {
                // This flips only the tie-break order that the option sort below keeps for equal
                // keys.
                sorted = sorted.asReversed()
            }

            when (sortOption) {
                SortOptions.standard -> {
                    // no-op.
                }
                // Kotlin's sortedBy puts null keys first.
                SortOptions.salary -> sorted = sorted.sortedBy { it.salary }
                SortOptions.alphabetical -> sorted = sorted.sortedBy { it.name }
                SortOptions.score -> sorted = sorted.sortedBy { it.score }
                // Runners that are not scratched come first, each group ordered by finish.
                SortOptions.finishPosition -> sorted = sorted.sortedBy {
                    it.finish
                }.sortedBy { it.scratched }
                SortOptions.stable -> {
                    // no-op.
                }
            }
            if (!asc) {
                // This reverses everything, so null keys and unscratched runners end up last.
                sorted = sorted.asReversed()
            }
            return ArrayList(sorted)
        }

        enum class SortOptions {
            standard, salary, alphabetical, stable, finishPosition, score
        }
    }

    fun hasCalculatedScore(): Boolean {
        // An empty score string counts as no score.
        return score?.isNotEmpty() ?: false
    }

}
