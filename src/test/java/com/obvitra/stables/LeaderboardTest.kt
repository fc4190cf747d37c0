/*
 * Shows the live game's leaderboard for a seeded user's stable and works it: the two rows, a timed
 * refresh, follow and unfollow, a stable, race results and the live video. A second test sends a
 * follow that is answered after the board closed and refreshes while the server is stopped,
 * checking the follow is kept and no error reached RxJavaPlugins. Stable 6 must be in the
 * logged-in user's stables before the board can be shown, so both tests wait for it first. The
 * leaderboard is shown with FullscreenFragment.show and its rows are found on screen by stable
 * name.
 */
package com.obvitra.stables

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.stables.components.LeaderboardListAdapter
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.UserController
import com.obvitra.user.api.UsersApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    /** Ann logged in, and her stable in the live game once the app has it. */
    private fun logInWithLiveStable(): Pair<MainActivity, Stable> {
        // The wait's result is not checked; if stable 6 never arrives, first throws instead.
        val main = TestApp.logIn("ann@example.com")
        TestBackend.waitFor(10) { UserController.instance.loggedInUser?.stables?.any { it?.id == 6 } == true }
        return main to UserController.instance.loggedInUser!!.stables.first { it?.id == 6 }
    }

    /** The leaderboard row that shows the stable [name]. */
    private fun rowOf(list: RecyclerView, name: String) = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.stable_name).text == name }

    /** Ann's stable in the live game: the stand-in's leaderboard, refresh, follow, results, video, a stable. */
    @Test
    fun liveLeaderboard() {
        val server = TestBackend.start()
        val (main, stable) = logInWithLiveStable()
        FullscreenFragment.show(main, LeaderboardDialogFragment.newInstance(stable), null)
        val list = { main.findViewById<RecyclerView>(R.id.leaderboard_list) }
        // Both stables of the game must be on screen before rows are read.
        assertTrue(TestBackend.waitFor(10) { (list()?.childCount ?: 0) == 2 })
        fun row(name: String) = rowOf(list(), name)
        // The rows come in this order.
        assertEquals(listOf("Lee Stables", "Ford Farms"), (0 until 2).map { list().getChildAt(it).findViewById<TextView>(R.id.stable_name).text.toString() })
        main.findViewById<View>(R.id.bannerAd).performClick()   // the game has no banner link: nothing opens

        // Kept by identity to tell a refresh from no refresh.
        val before = (list().adapter as LeaderboardListAdapter).leaderboardStables
        // Moves the main looper's clock on by 11 s so the board's delayed refresh runs; a new list
        // object proves the data was replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(TestBackend.waitFor(10) { (list().adapter as LeaderboardListAdapter).leaderboardStables !== before })

        row("Ford Farms").findViewById<View>(R.id.follow_button).performClick()
        // Following the row's stable stores a follow of user 4 on the server.
        assertTrue(TestBackend.waitFor(10) { server.followsOf("ann@example.com").any { it["user"]?.asInt == 4 } })
        // An unfollow that the server answers with an error (the follow went meanwhile) leaves the row followed.
        assertTrue(TestBackend.settle())
        // With the board idle, the follow is removed straight through the API client, bypassing
        // the screen.
        val followId = server.followsOf("ann@example.com").first { it["user"]?.asInt == 4 }["id"].asInt
        assertTrue(UsersApiClient.getInstance().unfollowStable(followId).execute().isSuccessful)
        // The app still sees a follow, so this tap sends an unfollow that the server answers with
        // an error.
        row("Ford Farms").findViewById<View>(R.id.follow_button).performClick()
        assertTrue(TestBackend.waitFor(10) { ShadowToast.getTextOfLatestToast() == "Unable to unfollow stable" })
        // After that error the adapter still marks the stable as followed.
        assertTrue((list().adapter as LeaderboardListAdapter).leaderboardStables.first { it.stable_name == "Ford Farms" }.isFollowing)

        // Tapping the row opens that stable; going back returns to a screen with a race results
        // button.
        row("Ford Farms").performClick()
        assertTrue(TestBackend.waitFor(10) { main.supportFragmentManager.fragments.any { it is StablesFragment } })
        main.onBackPressed()
        assertTrue(TestBackend.waitFor(10) { main.findViewById<View>(R.id.race_results_btn) != null })
        // The screen's requests must be answered before the results menu is used.
        assertTrue(TestBackend.settle())

        main.findViewById<View>(R.id.race_results_btn).performClick()
        // Takes the popup's item with id 0.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(0, 0)
        // The results fragment is searched in each fragment's child manager, one level deep.
        assertTrue(TestBackend.waitFor(10) { main.supportFragmentManager.fragments.any { f -> f.childFragmentManager.fragments.any { it is RacecardResultsFragment } } })

        main.findViewById<LinearLayout>(R.id.video_play).performClick()
        assertTrue(TestBackend.waitFor(10) { ShadowDialog.getLatestDialog()?.findViewById<WebView>(R.id.video_view) != null })
        val web = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.video_view)
        // The video dialog's web view must have loaded the live game's video URL.
        assertEquals("https://video.racing-app.example/live/game-3", shadowOf(web).lastLoadedUrl)
        ShadowDialog.getLatestDialog().dismiss()

    }

    /** A follow answered after the leaderboard closed, and a refresh while the server is gone: kept, and no crash. */
    @Test
    fun followAfterClosingAndRefreshWithoutServer() {
        // Errors that reach RxJavaPlugins anywhere in the block below fail the test.
        val server = TestBackend.start()
        val (main, stable) = logInWithLiveStable()
        val list = { main.findViewById<RecyclerView>(R.id.leaderboard_list) }
        // Shows a new board, waits for its two rows, then lets all its requests be answered so
        // that none are caught by held below.
        fun open() = LeaderboardDialogFragment.newInstance(stable).also {
            FullscreenFragment.show(main, it, null)
            assertTrue(TestBackend.waitFor(10) { (list()?.childCount ?: 0) == 2 })
            TestBackend.settle()
        }
        val errors = TestBackend.rxErrors {
            val board = open()
            val ford = rowOf(list(), "Ford Farms")
            // While held, the follow's request waits, and the board closes and detaches before the
            // answer arrives.
            TestBackend.held {
                ford.findViewById<View>(R.id.follow_button).performClick()
                main.onBackPressed()
                TestBackend.waitFor(2) { board.activity == null }
            }
            // The follow answered after closing still reaches the user's follow map, keyed by user
            // 4.
            assertTrue(TestBackend.waitFor(10) { UserController.instance.loggedInUser?.followUsersMap?.containsKey(4) == true })

            open()
            // With the server stopped, the 11 s clock move makes the board's refresh run and fail.
            server.stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
            TestBackend.settle()
        }
        // Compared with an empty list so that a failure prints the errors caught.
        assertEquals(emptyList<Throwable>(), errors)
    }
}
