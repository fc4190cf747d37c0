package com.obvitra.tracks

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.games.data.GamesRepository
import com.obvitra.stables.StablesScreens
import com.obvitra.stables.StablesScreens.text
import com.obvitra.tracks.components.DateFilterComponent
import com.obvitra.tracks.components.DateFilterItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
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

        fun gameIds(from: Int, to: Int) = GamesRepository.getInstance().getGamesByDateRange(daysFromNow(from), daysFromNow(to))
            .toList().blockingGet().map { it.id }
        assertEquals(listOf(5), gameIds(1, 1))
        assertEquals(listOf(1, 2), gameIds(-2, -1))
        assertEquals(listOf<Int?>(), gameIds(3, 5))
    }
}
