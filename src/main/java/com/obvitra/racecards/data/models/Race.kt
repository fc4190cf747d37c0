/*
 * Models one race and turns its "hh:mma" post time plus a race date into a full post instant, with
 * racecard as the date source when none is given. init stores the racecard, computes the post
 * instant through postDate and caches it in postTime. The interval methods measure from that
 * cached instant to the current clock, and getResultsState combines them with the results_are_in
 * and cancelled flags. init must run before the time queries, because until then postTime is null
 * and every interval is null.
 */
package com.obvitra.racecards.data.models

import android.util.Log
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Interval
import org.joda.time.format.DateTimeFormat

data class Race(
    var surface: String? = "",
    var distance: String? = "",
    var division: String? = null,
    var post_time: String? = "",
    var race_type: String? = "",
    var race_number: Int? = null,
    var race_type_description: String? = "",

    var race_card: Int? = null,

    var race_card_obj: Racecard? = null,
    var results_are_in: Boolean = false,
    var age_restriction: String? = "",
    var sex_restriction: String? = "",
    var cancelled: Boolean = false) : Serializable {

    /**
     * Cached post instant, set only by init and read by every time query.
     */
    private var postTime: DateTime? = null

    companion object {
        /**
         * Status of results: posted, cancelled, pending within 30 minutes after post, otherwise
         * unknown.
         */
        enum class ResultsState {
            UNKNOWN,
            CANCELLED,
            POSTED,
            PENDING
        }
    }

    fun postDate(raceDate: Date? = null): Date? {
        val dateCalendar = Calendar.getInstance()
        // Either raceDate or the racecard's race_date must be non-null, or the !! throws.
        val dateOrRacecardDate = raceDate ?: race_card_obj?.race_date!!
        dateCalendar.time = dateOrRacecardDate
        val tz = DateTimeZone.getDefault()
        val offsetInMilliseconds = tz.getOffset(dateCalendar.time?.time ?: Date().time)

        if (post_time == null) {
            return null
        }

        // The time is parsed with no date; only its hour, minute, second and millisecond are kept
        // below.
        val fmt = DateTimeFormat.forPattern("hh:mma").withLocale(Locale.US)
        val postTimeDT = DateTime.parse(post_time, fmt)
        val postTimeLocal = postTimeDT.toLocalDateTime()
        // Shift the parsed post time by the local zone offset on the race date
        val offsetPostDT =
            if (offsetInMilliseconds < 0) postTimeDT.minus(Math.abs(offsetInMilliseconds.toLong())).toLocalDateTime()
            else postTimeDT.plus(Math.abs(offsetInMilliseconds.toLong())).toLocalDateTime()

        val postTimeCalendar = Calendar.getInstance()
        postTimeCalendar.time = offsetPostDT.toDate()

        // Takes the year, month and day from the race date and the time of day from the shifted
        // post time.
        val finalPostTime = Calendar.getInstance()
        finalPostTime.set(Calendar.YEAR, dateCalendar.get(Calendar.YEAR))
        finalPostTime.set(Calendar.MONTH, dateCalendar.get(Calendar.MONTH))
        finalPostTime.set(Calendar.DATE, dateCalendar.get(Calendar.DATE))
        finalPostTime.set(Calendar.HOUR_OF_DAY, postTimeCalendar.get(Calendar.HOUR_OF_DAY))
        finalPostTime.set(Calendar.MINUTE, postTimeCalendar.get(Calendar.MINUTE))
        finalPostTime.set(Calendar.SECOND, postTimeCalendar.get(Calendar.SECOND))
        finalPostTime.set(Calendar.MILLISECOND, postTimeCalendar.get(Calendar.MILLISECOND))
        Log.e("dateOrRacecardDate.time", dateCalendar.time.toString())
        return finalPostTime.time
    }

    fun getResultsState(): ResultsState {
        // Posted results win over the cancelled flag.
        if (results_are_in) return ResultsState.POSTED
        if (cancelled) return ResultsState.CANCELLED

        // With postTime null both intervals are null, so getAfterPost is true and the elapsed time
        // counts as zero, giving PENDING.
        if (getAfterPost()) {
            val after = getTimeAfterPost()

            // within 30 minutes after post, results are still expected
            if ((after?.toDurationMillis() ?: 0L) <= 1800000L && !results_are_in) return ResultsState.PENDING
        }

        return ResultsState.UNKNOWN
    }

    fun getTimeUntilPost(): Interval? {
        postTime?.let {
            val now = DateTime()
            val comp = it.compareTo(now)
            // A post time equal to now yields a zero-length interval rather than null.
            return if (comp >= 0) Interval(now, it) else null
        }

        return null
    }

    fun getTimeAfterPost(): Interval? {
        postTime?.let {
            val now = DateTime()
            val comp = it.compareTo(now)
            return if (comp < 0) Interval(it, now) else null
        }

        return null
    }

    fun getAfterPost(): Boolean {
        return getTimeUntilPost() == null && (getTimeAfterPost()?.toDurationMillis() ?: 0L) >= 0L
    }

    fun init(racecard: Racecard) {
        race_card_obj = racecard
        val pd = postDate()
        // Must follow the assignment above, since postDate reads the race date through
        // race_card_obj.
        postTime = DateTime(pd?.time)
    }
}
