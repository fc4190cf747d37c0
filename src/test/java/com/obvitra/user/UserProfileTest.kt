/*
 * Drives the user profile screens under Robolectric against the test backend: the logged-in user's
 * own profile with paged past performances, another user's profile reached through the annual
 * leaderboard, and the lists of followed horses and stables. Each test starts the backend, some
 * with extra seeded rows, logs Ann in, clicks through views and polls with TestBackend.waitFor
 * until the UI or the server's follow records reach the expected state. openAnnualLeaderboard must
 * run before openFordFarms, which expects the leaderboard list to be opening. Several tests
 * collect RxJava errors while replies arrive after their screen is gone, to check that nothing
 * crashes.
 */
package com.obvitra.user

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.followImage
import com.obvitra.rows
import com.obvitra.stables.HorseDetailsFragment
import com.obvitra.stables.StablesFragment
import com.obvitra.user.api.UsersApiClient
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Every test gets a tall screen; horseFollowsAnsweredLate overrides this with a 500dp height so
 * that rows can scroll out of view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class UserProfileTest {
    /**
     * Ann is the login in every test; the rows seeded below give her as user 1 and owner 1.
     */
    private val ann = "ann@example.com"

    /** The seed plus 11 finished stables of Ann's in the first game: 13 past performances. */
    private fun startWithHistory() = TestBackend.startWith { seed ->
        for (i in 100 until 111) seed.getAsJsonArray("stables").add(JsonParser.parseString("""{"id": $i, "user": 1, "game": 1, "horses": ["H01", "H05", "H09"]}"""))
    }

    /**
     * Returns null while the stable follows fragment is not shown; going through its view finds
     * that fragment's follows_list rather than another view with the same id.
     */
    private fun stableFollows(main: com.obvitra.MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<UserStableFollowsFragment>().firstOrNull()?.view

    /** The logged-in user's profile -> the annual leaderboard. */
    private fun openAnnualLeaderboard(main: com.obvitra.MainActivity) {
        main.findViewById<View>(R.id.my_profile_button).performClick()
        // The leaderboard button exists only once the profile has loaded; the assert makes a
        // timeout fail here rather than with a null view on the next line.
        assertTrue(TestBackend.waitFor(10) { main.findViewById<View>(R.id.view_leaderboard_btn) != null })
        main.findViewById<View>(R.id.view_leaderboard_btn).performClick()
    }

    /** The annual leaderboard, once its rows are in -> Ford Farms' profile. */
    private fun openFordFarms(main: com.obvitra.MainActivity) {
        // A lambda, so each call looks the list up afresh while it is still being created.
        val board = { main.findViewById<RecyclerView>(R.id.leaderboard_list) }
        // Four rows means the leaderboard has finished loading.
        assertTrue(TestBackend.waitFor(10) { board()?.rows()?.size == 4 })
        // The row is matched by stable name, so the leaderboard's order does not matter.
        board().rows().first { it.findViewById<TextView>(R.id.user_stable_name).text == "Ford Farms" }.performClick()
        // The header reading Ford Farms shows the other user's profile is up before callers press
        // its follow_button.
        assertTrue(TestBackend.waitFor(10) { main.findViewById<TextView>(R.id.stable_name)?.text == "Ford Farms" })
    }


    /** My profile: history, points, followers and follows; more past performances; one opens its stable. */
    @Test
    fun myProfileAndPastPerformances() {
        // The 11 extra stables push the past performances beyond one page.
        startWithHistory()
        val home = TestApp.logInController(ann)
        val main = home.get()
        main.findViewById<View>(R.id.my_profile_button).performClick()
        val list = { main.findViewById<RecyclerView>(R.id.past_performance_list) }
        // A first page holds 10 rows; the following count is awaited in the same condition so the
        // header labels read below are already filled.
        assertTrue(TestBackend.waitFor(10) { list()?.adapter?.itemCount == 10 && main.findViewById<TextView>(R.id.following_stables_label).text == "1" })
        assertEquals("Lee Stables", main.findViewById<TextView>(R.id.stable_name).text.toString())
        assertEquals("2 Followers", main.findViewById<TextView>(R.id.followers_count).text.toString())
        assertEquals("1", main.findViewById<TextView>(R.id.following_horses_label).text.toString())
        assertEquals("14", main.findViewById<TextView>(R.id.user_contests).text.toString())
        val more = main.findViewById<Button>(R.id.user_past_performance_load_more)
        // Load more is visible while rows remain; after the second page, 10 + 3 = 13 rows, it
        // hides because nothing is left.
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        assertTrue(TestBackend.waitFor(10) { list().adapter?.itemCount == 13 })
        assertEquals(View.GONE, more.visibility)
        home.pause().stop().start().resume() // leave the app and come back: the list starts again at page 1
        // The same Button instance must be shown again and the list cut back to 10 rows.
        assertTrue(TestBackend.waitFor(10) { list().adapter?.itemCount == 10 && more.visibility == View.VISIBLE })
        more.performClick()
        assertTrue(TestBackend.waitFor(10) { list().adapter?.itemCount == 13 })

        // A past performance opens a view of its stables with one entry, and that entry must lead
        // on to StablesFragment.
        list().rows().first().performClick()
        assertTrue(TestBackend.waitFor(10) { main.findViewById<LinearLayout>(R.id.stables_container)?.childCount == 1 })
        main.findViewById<LinearLayout>(R.id.stables_container).getChildAt(0).performClick()
        assertTrue(TestBackend.waitFor(10) { main.supportFragmentManager.fragments.any { it is StablesFragment } })
    }

    /** Another user's profile (through the annual leaderboard): follow, then unfollow. */
    @Test
    fun followAnotherUser() {
        // The server handle is kept for followsOf, which reads the follow records it holds for a
        // user.
        val server = TestBackend.start()
        val main = TestApp.logIn(ann)
        openAnnualLeaderboard(main)
        openFordFarms(main)
        main.findViewById<View>(R.id.follow_button).performClick()
        // The checkmark only shows the screen's state; the next line checks that the server
        // recorded a follow of user 4, Ford Farms.
        assertTrue(TestBackend.waitFor(10) { main.findViewById<View>(R.id.follow_button).followImage() == R.drawable.checkmark_following })
        assertTrue(TestBackend.waitFor(10) { server.followsOf(ann).any { it["user"]?.asInt == 4 } })
        // A second click unfollows, and only the server record is checked for it.
        main.findViewById<View>(R.id.follow_button).performClick()
        assertTrue(TestBackend.waitFor(10) { server.followsOf(ann).none { it["user"]?.asInt == 4 } })
    }

    /** Followed horses open a horse's details; the following and followers lists toggle follows. */
    @Test
    fun manageFollows() {
        val server = TestBackend.start()
        val main = TestApp.logIn(ann)
        main.findViewById<View>(R.id.my_profile_button).performClick()
        // The seed gives Ann one followed horse and one followed stable.
        assertTrue(TestBackend.waitFor(10) { main.findViewById<TextView>(R.id.following_horses_label)?.text == "1" && main.findViewById<TextView>(R.id.following_stables_label)?.text == "1" })
        main.findViewById<View>(R.id.follwing_horses_button).performClick()
        val follows = { main.findViewById<RecyclerView>(R.id.follows_list) }
        assertTrue(TestBackend.waitFor(10) { follows()?.rows()?.size == 1 })
        assertEquals("Midnight Rambler", follows().rows()[0].findViewById<TextView>(R.id.name_label).text.toString())
        // A followed horse's row opens its HorseDetailsFragment.
        follows().rows()[0].performClick()
        assertTrue(TestBackend.waitFor(10) { main.supportFragmentManager.fragments.any { it is HorseDetailsFragment } })
        // Two back presses leave the horse details and the follows list; the profile's stables
        // button coming back shows this.
        main.onBackPressed(); main.onBackPressed()
        assertTrue(TestBackend.waitFor(10) { main.findViewById<View>(R.id.following_stables_button) != null })

        main.findViewById<View>(R.id.following_stables_button).performClick()
        val follows2 = { stableFollows(main)?.findViewById<RecyclerView>(R.id.follows_list) }
        assertTrue(TestBackend.waitFor(10) { follows2()?.rows()?.size == 1 })
        // Rows are looked up by name on every call, since toggling a follow can rebind or replace
        // them.
        val row = { name: String -> follows2()!!.rows().first { it.findViewById<TextView>(R.id.name_label).text == name } }
        row("Diaz Racing").findViewById<View>(R.id.follow_button).performClick()
        // Binoculars mark a stable not followed, checkmark_following one that is; the UI and the
        // server record of user 3 are checked separately.
        assertTrue(TestBackend.waitFor(10) { row("Diaz Racing").followImage() == R.drawable.binoculars })
        assertTrue(TestBackend.waitFor(10) { server.followsOf(ann).none { it["user"]?.asInt == 3 } })
        row("Diaz Racing").findViewById<View>(R.id.follow_button).performClick()
        assertTrue(TestBackend.waitFor(10) { row("Diaz Racing").followImage() == R.drawable.checkmark_following })
        assertTrue(TestBackend.waitFor(10) { server.followsOf(ann).any { it["user"]?.asInt == 3 } })

        // The followers list has two rows, matching the two followers shown on Ann's profile.
        stableFollows(main)!!.findViewById<View>(R.id.follower_stables_button).performClick()
        assertTrue(TestBackend.waitFor(10) { follows2()?.rows()?.size == 2 })
        // Diaz Racing was followed again above, so this click removes Ann's follow of user 3 from
        // the followers list.
        row("Diaz Racing").findViewById<View>(R.id.follow_button).performClick()
        assertTrue(TestBackend.waitFor(10) { server.followsOf(ann).none { it["user"]?.asInt == 3 } })

        // follow again; an unfollow that the server refuses (the follow went elsewhere) keeps the row followed
        row("Diaz Racing").findViewById<View>(R.id.follow_button).performClick()
        assertTrue(TestBackend.waitFor(10) { row("Diaz Racing").followImage() == R.drawable.checkmark_following })
        // The follow is deleted through the API client while the row still shows it followed, so
        // the row's next unfollow request is refused.
        UsersApiClient.getInstance().unfollowStable(server.followsOf(ann).first { it["user"]?.asInt == 3 }["id"].asInt).execute()
        row("Diaz Racing").findViewById<View>(R.id.follow_button).performClick()
        // A refused unfollow shows a toast and leaves the checkmark in place.
        assertTrue(TestBackend.waitFor(10) { ShadowToast.getTextOfLatestToast() == "Unable to unfollow stable" })
        assertEquals(R.drawable.checkmark_following, row("Diaz Racing").followImage())
    }

    /** A follow and an unfollow of another user, each answered after the profile was left: kept, and no crash. */
    @Test
    fun followAnsweredAfterLeavingTheProfile() {
        val server = TestBackend.start()
        val main = TestApp.logIn(ann)
        openAnnualLeaderboard(main)
        // Run twice: the first press follows Ford Farms, the second unfollows, since it toggles
        // the follow state.
        fun followFordAndLeave() {
            openFordFarms(main)
            TestBackend.settle()
            // single() requires exactly one profile fragment; it is kept so its detachment can be
            // polled.
            val profile = main.supportFragmentManager.fragments.filterIsInstance<UserProfileFragment>().single()
            // Within held, the follow is pressed and the profile left until the fragment has no
            // activity, so the reply lands after leaving.
            TestBackend.held { main.findViewById<View>(R.id.follow_button).performClick(); main.onBackPressed(); TestBackend.waitFor(1) { profile.activity == null } }
        }
        // rxErrors returns the RxJava errors raised in its block, and the list must be empty.
        val errors = TestBackend.rxErrors {
            followFordAndLeave()
            // The logged-in user's followUsersMap holding key 4 shows the late reply was still
            // applied.
            assertTrue(TestBackend.waitFor(10) { UserController.instance.loggedInUser?.followUsersMap?.containsKey(4) == true })
            followFordAndLeave()
            assertTrue(TestBackend.waitFor(10) { UserController.instance.loggedInUser?.followUsersMap?.containsKey(4) == false })
            assertTrue(server.followsOf(ann).none { it["user"]?.asInt == 4 })
        }
        assertEquals(emptyList<Throwable>(), errors)
    }

    /**
     * Twelve followed horses on a short screen: the first page is answered after the activity was
     * recreated, and an unfollow after its row was scrolled on to another horse.
     */
    @Test
    @Config(qualifiers = "w400dp-h500dp")
    fun horseFollowsAnsweredLate() {
        // (1..12) - 3 adds follows of H01 to H12 without H03; with the seeded follow of H03,
        // Midnight Rambler, Ann follows 12 horses.
        val server = TestBackend.startWith { seed ->
            for (h in (1..12) - 3) seed.getAsJsonArray("follows").add(JsonParser.parseString("""{"owner": 1, "horse": "H%02d"}""".format(h)))
        }
        val home = TestApp.logInController(ann)
        home.get().findViewById<View>(R.id.my_profile_button).performClick()
        assertTrue(TestBackend.waitFor(10) { home.get().findViewById<TextView>(R.id.following_horses_label)?.text == "12" })
        // Lookups go through home.get(), because recreate replaces the activity these views belong
        // to.
        val list = { home.get().findViewById<RecyclerView>(R.id.follows_list) }
        val errors = TestBackend.rxErrors {
            TestBackend.held {
                home.get().findViewById<View>(R.id.follwing_horses_button).performClick()
                TestBackend.waitFor { list() != null }
                // The activity is recreated while the first page of follows is still held
                // unanswered.
                home.recreate()
            }
            // The new activity's list must receive all 12 horses and lay out rows.
            assertTrue(TestBackend.waitFor(10) { list()?.adapter?.itemCount == 12 && list().childCount > 0 })
            TestBackend.settle()
        }
        assertEquals(emptyList<Throwable>(), errors)

        val first = list().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Midnight Rambler", first.findViewById<TextView>(R.id.name_label).text.toString())
        TestBackend.held {
            // The unfollow is pressed, then row 0 scrolled away so its view holder no longer holds
            // position 0 before the reply arrives.
            first.findViewById<View>(R.id.follow_button).performClick()
            list().scrollBy(0, 10000)
            assertTrue(list().findViewHolderForAdapterPosition(0) == null)
        }
        // The server drops the follow of H03 even though the row was gone when the reply came.
        assertTrue(TestBackend.waitFor(10) { server.followsOf(ann).none { it["horse"]?.asString == "H03" } })
        // The condition is never true, so this only lets two time units pass for late updates to
        // run.
        TestBackend.waitFor(2) { false }
        list().scrollBy(0, -10000)
        val row = list().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Midnight Rambler", row.findViewById<TextView>(R.id.name_label).text.toString())
        // The rebound row shows binoculars, so the unfollow was kept for the horse, not just drawn
        // on the scrolled-away view.
        assertEquals(R.drawable.binoculars, row.followImage())
    }

    /** With the server gone, a followed horse's lookup and the follows reload fail without a crash. */
    @Test
    fun failedRequestsDoNotCrash() {
        val server = TestBackend.start()
        val main = TestApp.logIn(ann)
        main.findViewById<View>(R.id.my_profile_button).performClick()
        assertTrue(TestBackend.waitFor(10) { main.findViewById<TextView>(R.id.following_horses_label)?.text == "1" })
        main.findViewById<View>(R.id.follwing_horses_button).performClick()
        val follows = { main.findViewById<RecyclerView>(R.id.follows_list) }
        assertTrue(TestBackend.waitFor(10) { follows()?.rows()?.size == 1 })
        var crash: Throwable? = null
        // Errors RxJava cannot deliver are recorded instead of thrown; the finally block puts the
        // default handler back for other tests.
        RxJavaPlugins.setErrorHandler { crash = it }
        try {
            // The server stops after the list loaded, so both following requests fail.
            server.stop()
            follows().rows()[0].performClick()
            UserController.instance.loggedInUser!!.loadFollowUsers()
            TestBackend.settle()
        } finally { RxJavaPlugins.setErrorHandler(null) }
        assertEquals(null, crash)
        // The failed horse lookup must not open the details screen.
        assertTrue(main.supportFragmentManager.fragments.none { it is HorseDetailsFragment })
    }
}
