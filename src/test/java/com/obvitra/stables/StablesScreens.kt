package com.obvitra.stables

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.tracks.TracksDialogFragment
import com.obvitra.tracks.data.models.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import kotlin.reflect.KClass

/** The tracks and stables screens as a user reaches them: tabs, list rows, fullscreen dialogs. */
object StablesScreens {
    /**
     * Controllers in the order they were started; close() ends them newest first.
     */
    private val started = ArrayList<ActivityController<*>>()

    /** TestApp's login, keeping the activity so that [close] can end it. */
    fun logIn(email: String = "ann@example.com"): MainActivity {
        val main = TestApp.logInController(email)
        started += main
        // The condition is never true, so this only lets the app run for the whole wait of 3
        // before the activity is handed back.
        TestBackend.waitFor(3) { false }
        return main.get()
    }

    /** Ends the test's activities as the system would; TestBackend.start clears the rest for the next test. */
    fun close() {
        // runCatching keeps one controller whose lifecycle step throws from leaving the others
        // open.
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    /** The fullscreen dialog of that class that FullscreenFragment.show put up (tagged by its class). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> shown(main: MainActivity, c: KClass<T>): T? =
        main.supportFragmentManager.findFragmentByTag(c.toString())?.takeIf { it.view != null } as T?

    fun <T : Fragment> waitShown(main: MainActivity, c: KClass<T>): T {
        // Waits for resumed, not only for a view, so later clicks reach a live fragment.
        TestBackend.waitFor { shown(main, c)?.isResumed == true }
        return shown(main, c).also { assertNotNull("${c.simpleName} not shown", it) }!!
    }

    /** Row i of a RecyclerView, laid out tall enough to hold every row. */
    fun row(rv: RecyclerView, i: Int): View {
        // An exact height of 8000 px lets the RecyclerView bind every row, since a position
        // outside the laid-out area has no view holder and the !! below would fail.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 8000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * No adapter, or an empty one, gives an empty list.
     */
    fun rows(rv: RecyclerView): List<View> = (0 until (rv.adapter?.itemCount ?: 0)).map { row(rv, it) }

    fun text(v: View, id: Int): String = v.findViewById<TextView>(id).text.toString()

    /** Tracks tab; waits for the list of tracks. */
    fun openTracks(main: MainActivity): ListView {
        // Tab 1 is Tracks; openMyStables uses tab 2.
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
        // Waits until at least one track is listed, not only for the ListView to exist.
        TestBackend.waitFor { (main.findViewById<ListView>(R.id.track_list)?.adapter?.count ?: 0) > 0 }
        return main.findViewById(R.id.track_list)
    }

    fun trackNames(list: ListView): List<String?> = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Track).name }

    /** Taps the track's row: its games open in TracksDialogFragment. */
    fun openTrack(main: MainActivity, name: String): TracksDialogFragment {
        val list = openTracks(main)
        // An unknown name gives -1 here.
        val i = trackNames(list).indexOf(name)
        // performItemClick takes a row view, so a fresh one is built from the adapter because the
        // ListView may have no laid-out child for that row.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        val dialog = waitShown(main, TracksDialogFragment::class)
        // The games adapter can be set after the dialog resumes, so the dialog alone is not enough
        // to wait for.
        TestBackend.waitFor { dialog.view?.findViewById<RecyclerView>(R.id.games_list)?.adapter != null }
        return dialog
    }

    fun gameRows(dialog: TracksDialogFragment): List<View> = rows(dialog.requireView().findViewById(R.id.games_list))

    /** Enters the track's first game of the day: the new stable opens in the editor. */
    fun enterGame(main: MainActivity, track: String): EditStablesDialogFragment {
        gameRows(openTrack(main, track))[0].findViewById<Button>(R.id.enter_btn).performClick()
        return waitShown(main, EditStablesDialogFragment::class)
    }

    /** My Stables tab; the stable views of every track row, once the given games are listed (stables load one by one). */
    fun openMyStables(main: MainActivity, vararg games: String): List<View> {
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.view.performClick()
        // This is a function so that each poll reads the list again, including one created after
        // the tab click.
        fun views() = main.findViewById<RecyclerView?>(R.id.stables_list)?.let { list ->
            rows(list).flatMap { r ->
                val c = r.findViewById<androidx.appcompat.widget.LinearLayoutCompat>(R.id.stables_container)
                (0 until c.childCount).map { c.getChildAt(it) }
            }
        } ?: emptyList()
        // containsAll lets other games be listed too, and repeated names are not counted.
        TestBackend.waitFor { views().map { text(it, R.id.game_name) }.containsAll(games.toList()) }
        return views()
    }

    /**
     * first throws if no stable view has that game name.
     */
    fun stableView(views: List<View>, game: String) = views.first { text(it, R.id.game_name) == game }

    /** Taps the editor's first empty slot: the race card opens to pick a runner. */
    fun openRacecard(main: MainActivity, edit: EditStablesDialogFragment): RacecardDialogFragment {
        // A filled slot hides its empty marker, so the first VISIBLE marker is the first empty
        // slot.
        rows(edit.requireView().findViewById(R.id.runners_list))
            .first { it.findViewById<View>(R.id.edit_stable_runner_empty).visibility == View.VISIBLE }
            .findViewById<View>(R.id.edit_stable_runner_empty).performClick()
        return waitShown(main, RacecardDialogFragment::class)
    }

    /** The race card's runner rows (race headers left out). */
    fun runnerRows(rc: RacecardDialogFragment): List<View> =
        rows(rc.requireView().findViewById(R.id.runners_list)).filter { it.findViewById<TextView?>(R.id.runner_name) != null }

    fun canAdd(row: View) = row.findViewById<View>(R.id.add_horse_btn).visibility == View.VISIBLE

    /** Picks the named runner on the race card; the editor comes back. */
    fun addRunner(main: MainActivity, edit: EditStablesDialogFragment, name: String) {
        val rc = openRacecard(main, edit)
        runnerRows(rc).first { text(it, R.id.runner_name) == name }.findViewById<View>(R.id.add_horse_btn).performClick()
        // Picking a runner closes the race card, so the editor is waited on until it resumes
        // again.
        TestBackend.waitFor { edit.isResumed }
    }
}
