/*
 * Opens a runner of a seeded user's stable from My Stables through the StablesScreens helpers,
 * then checks its details, the past-performance finishes and the workout count. It opens and
 * closes a stats description, then follows and unfollows the horse, checking each step in the
 * follows stored on the server. A second test calls RacecardRepository directly with the server
 * stopped and then restarted, to show that a failed detail fetch is fetched again.
 */
package com.obvitra.stables

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.racecards.data.source.RacecardRepository
import com.obvitra.stables.StablesScreens.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/** Job 11: a runner of Cara's stable shows its details, stats descriptions and workouts; follow and unfollow it. */
@RunWith(RobolectricTestRunner::class)
class HorseDetailsTest {
    /**
     * Runs after every test in this class.
     */
    @After fun close() = StablesScreens.close()

    @Test
    fun horseDetailsAndFollow() {
        val server = TestBackend.start()
        val main = StablesScreens.logIn("cara@example.com")
        StablesScreens.stableView(StablesScreens.openMyStables(main, "Gulfstream Evening"), "Gulfstream Evening").performClick()
        val summary = StablesScreens.waitShown(main, StablesFragment::class)
        // The summary fills its runner stack after its answer arrives, so the first child exists
        // only then.
        TestBackend.waitFor { (summary.view?.findViewById<LinearLayout>(R.id.leftStableStackView)?.childCount ?: 0) > 0 }
        summary.requireView().findViewById<LinearLayout>(R.id.leftStableStackView).getChildAt(0).performClick()

        val details = StablesScreens.waitShown(main, HorseDetailsFragment::class)
        val view = details.requireView()
        // The name is set once the runner's details arrive; the assertion below checks it after
        // the wait.
        TestBackend.waitFor { text(view, R.id.horseNameLabel) == "Blue Comet" }
        assertEquals("Blue Comet", text(view, R.id.horseNameLabel))
        // The salary shows cents.
        assertEquals("\$9,000.00", text(view, R.id.salaryLabel))
        // past performances' finish: position, then lengths raised after it
        assertEquals(listOf("44 1/4", "13", "21 1/2"), (1..3).map { (view.findViewById<LinearLayout>(R.id.finishRacesColumn).getChildAt(it) as TextView).text.toString() })
        // The runner has two workouts in all, split over the two columns in any way.
        assertEquals(2, view.findViewById<LinearLayout>(R.id.firstWorkoutColumn).childCount + view.findViewById<LinearLayout>(R.id.secondWorkoutColumn).childCount)

        view.findViewById<LinearLayout>(R.id.custom_stats_speed_rank_pill).performClick()
        val description = StablesScreens.waitShown(main, HDStatsDescriptionFragment::class)
        description.requireView().findViewById<Button>(R.id.close_button).performClick()
        TestBackend.waitFor { details.isResumed }
        // Lets the follow-state reload started by the return finish, so that it cannot undo the
        // follow made below.
        TestBackend.settle() // the follow state that the return reloads

        TestBackend.waitFor { view.findViewById<ImageView>(R.id.follow_button_image_view).visibility == View.VISIBLE }
        view.findViewById<View>(R.id.follow_button).performClick()
        // Following stores a follow whose horse is "H01"; the wait's result is checked by the next
        // line.
        TestBackend.waitFor { server.followsOf("cara@example.com").any { it["horse"]?.asString == "H01" } }
        assertTrue(server.followsOf("cara@example.com").any { it["horse"]?.asString == "H01" })
        TestBackend.waitFor { details.isFollowingHorse }
        // A second tap unfollows, leaving the user with no horse follow at all.
        view.findViewById<View>(R.id.follow_button).performClick()
        TestBackend.waitFor { server.followsOf("cara@example.com").none { it.has("horse") } }
        assertTrue(server.followsOf("cara@example.com").none { it.has("horse") })
    }

    /** A detail fetch that fails gives the race card's runner without taking it as detailed: the next one asks again. */
    @Test
    fun failedDetailFetchIsAskedAgain() {
        // The same runner is fetched with the server stopped and again after it restarts.
        val server = TestBackend.start()
        val repository = RacecardRepository.instance
        // Takes the first runner of race card 3 while the server is up.
        val id = repository.getRacecard(3, false).blockingFirst().runners.first().id!!
        val port = server.port
        // The port is kept so the server can come back at the URL the app was given.
        server.stop()
        // The fetch gives the runner without career stats instead of failing.
        assertNull(repository.getRunnerById(id, false, true).blockingFirst().career_stats)
        // Assigned back to TestBackend.server so that later calls use the running server.
        TestBackend.server = BackendServer(port).start()
        // The same call asks the server again and now gets career stats, so the failed fetch was
        // not kept as a detailed runner.
        assertNotNull(repository.getRunnerById(id, false, true).blockingFirst().career_stats)
    }
}
