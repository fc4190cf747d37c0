package com.obvitra.tracks

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.TestBackend
import com.google.gson.JsonParser
import com.obvitra.games.data.GamesRepository
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.source.RacecardRepository
import com.obvitra.stables.StablesScreens
import com.obvitra.stables.StablesScreens.text
import com.obvitra.tracks.components.DateFilterComponent
import com.obvitra.tracks.components.DateFilterItem
import com.obvitra.tracks.components.GamesListAdapter
import com.obvitra.tracks.data.models.TrackDeserializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.joda.time.LocalDate
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.Calendar
import java.util.Date

/** Job 8: the Tracks tab lists the tracks with games on the chosen date; a track opens its games and race card. */
@RunWith(RobolectricTestRunner::class)
class TracksTest {
    /** A wait dialog left up would outlive this test's activity (WaitDialog is one object for all tests). */
    @After fun close() = StablesScreens.close()

    private fun daysFromNow(n: Int): Date = Calendar.getInstance().apply { add(Calendar.DATE, n) }.time

    @Test
    fun browseTracksByDateAndOpenRaceCard() {
        TestBackend.start()
        val main = StablesScreens.logIn()
        val list = StablesScreens.openTracks(main)
        // The month is selected: every track with games in the next five days.
        assertEquals(listOf("Churchill Downs", "Gulfstream Park", "Saratoga"), StablesScreens.trackNames(list))

        val filter = main.findViewById<DateFilterComponent>(R.id.date_filter)
        val days = (0 until filter.childCount).map { filter.getChildAt(it) }.filterIsInstance<DateFilterItem>()
        days[1].performClick()
        TestBackend.waitFor(1) { false }
        assertEquals(listOf("Saratoga"), StablesScreens.trackNames(list))
        assertTrue(ShadowLog.getLogsForTag("TEST").any { it.msg.startsWith("DateItemSelected!! ") })

        val dialog = StablesScreens.openTrack(main, "Saratoga")
        assertEquals("Saratoga", text(dialog.requireView(), R.id.track_name))
        val games = StablesScreens.gameRows(dialog)
        assertEquals(listOf("Saratoga Saturday"), games.map { text(it, R.id.name) })
        assertEquals("Enter - $10.00", text(games[0], R.id.enter_btn))
        // a game without a race card has no race today, so no countdown
        val noCard = GamesListAdapter(arrayListOf(Game(name = "No card", game_state = "OPEN")), main).run { onCreateViewHolder(games[0].parent as ViewGroup, 0).also { onBindViewHolder(it, 0) } }
        assertEquals(View.GONE, noCard.view.findViewById<View>(R.id.game_start_timer).visibility)

        dialog.requireView().findViewById<Button>(R.id.race_card_btn).performClick()
        TestBackend.waitFor { dialog.childFragmentManager.findFragmentByTag(TracksRaceCardFragment::class.toString())?.view != null }
        val races = dialog.childFragmentManager.findFragmentByTag(TracksRaceCardFragment::class.toString())!!.requireView()
            .findViewById<RecyclerView>(R.id.races_list)
        assertEquals(3, races.adapter!!.itemCount)
    }

    /** The five day cells: only days with games can be picked; the games API range is inclusive at both ends. */
    @Test
    fun dateRanges() {
        TestBackend.start()
        val main = StablesScreens.logIn()
        StablesScreens.openTracks(main)
        val filter = main.findViewById<DateFilterComponent>(R.id.date_filter)
        val days = (0 until filter.childCount).map { filter.getChildAt(it) }.filterIsInstance<DateFilterItem>()
        assertEquals(listOf(true, true, true, false, false), days.map { it.isActivated })
        // the month cell takes the selection back from a picked day
        val month = filter.findViewById<View>(R.id.month)
        days[1].performClick()
        month.performClick()
        assertEquals(listOf(true, false, false, false, false, false), (listOf(month) + days).map { it.isSelected })

        fun gameIds(from: Int, to: Int) = GamesRepository.getInstance().getGamesByDateRange(daysFromNow(from), daysFromNow(to))
            .toList().blockingGet().map { it.id }
        assertEquals(listOf(5), gameIds(1, 1))
        assertEquals(listOf(1, 2), gameIds(-2, -1))
        assertEquals(listOf<Int?>(), gameIds(3, 5))
    }

    /** A day's tracks are those of its racecards, each once: a second card at Gulfstream Park in two days, other days left out. */
    @Test
    fun tracksByDate() {
        TestBackend.startWith { seed -> seed.getAsJsonArray("racecards").run { add(this[5].asJsonObject.deepCopy().apply { addProperty("id", 7) }) } }
        assertEquals(listOf("Gulfstream Park"), RacecardRepository.instance.getTracksByDate(daysFromNow(2)).blockingFirst().map { it.name })
    }

    /** A track's dates are read from created_at and updated_at. */
    @Test
    fun trackDates() {
        val track = TrackDeserializer().deserialize(JsonParser.parseString("""{"created_at": "20150314", "updated_at": "20150315"}"""), null, null)
        assertEquals(LocalDate(2015, 3, 15).toDate(), track.updatedAt)
    }
}
