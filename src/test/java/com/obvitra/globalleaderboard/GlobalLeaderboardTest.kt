/*
 * Drives the annual leaderboard through paging, pull to refresh, unfollowing and following a row,
 * opening a profile, and a refresh with the backend stopped. The seed gets 30 extra players so
 * that the list spans two pages.
 */
package com.obvitra.globalleaderboard

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.followImage
import com.obvitra.user.UserProfileFragment
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GlobalLeaderboardTest {
    @Test
    fun annualLeaderboard() {
        // 30 more players, so the annual leaderboard has two pages
        val server = TestBackend.startWith { seed ->
            val users = seed.getAsJsonArray("users")
            for (i in 10 until 40) users.add(JsonParser.parseString("""{"id": $i, "email": "p$i@example.com", "password": "Secret123!", "first_name": "P", "last_name": "$i", "stable_name": "Barn $i"}"""))
        }
        val main = TestApp.logIn("ann@example.com")
        main.findViewById<View>(R.id.annual_leaderboard_button).performClick()
        val list = { main.findViewById<RecyclerView>(R.id.leaderboard_list) }
        // The first page holds 25 rows. Scrolling to its last row, position 24, makes the list
        // load the next page, giving 34 in all: the 30 added players plus 4 from the seed.
        assertTrue(TestBackend.waitFor(10) { (list()?.adapter?.itemCount ?: 0) >= 25 })
        list().scrollToPosition(24)
        assertTrue(TestBackend.waitFor(10) { list().adapter!!.itemCount == 34 })
        // pull to refresh: the layout shows its spinner, then calls its listener
        val pull = main.findViewById<SwipeRefreshLayout>(R.id.refresh_list_layout)
        // A real pull shows the spinner before calling the listener, so isRefreshing is set first.
        // The listener is private, so it is read by reflection and called directly. Afterwards the
        // list is back to one page of 25 and the spinner is off.
        pull.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(TestBackend.waitFor(10) { list().adapter!!.itemCount == 25 && !pull.isRefreshing })
        val rows = { (0 until list().childCount).map { list().getChildAt(it) } }
        list().scrollToPosition(0)
        TestBackend.waitFor(2) { false }
        // This is a lambda because rows are rebound as the list changes, so the row is looked up
        // by its stable name each time it is used.
        val cara = { rows().first { it.findViewById<TextView>(R.id.user_stable_name).text == "Diaz Racing" } }
        cara().findViewById<View>(R.id.follow_button).performClick()
        // The row starts out followed, so the first click unfollows: the icon turns to binoculars
        // and user 3 leaves the server's follows.
        assertTrue(TestBackend.waitFor(10) { cara().followImage() == R.drawable.binoculars })
        assertTrue(TestBackend.waitFor(10) { server.followsOf("ann@example.com").none { it["user"]?.asInt == 3 } })
        cara().findViewById<View>(R.id.follow_button).performClick()
        assertTrue(TestBackend.waitFor(10) { cara().followImage() == R.drawable.checkmark_following })
        assertTrue(TestBackend.waitFor(10) { server.followsOf("ann@example.com").any { it["user"]?.asInt == 3 } })
        cara().performClick()
        assertTrue(TestBackend.waitFor(10) { main.supportFragmentManager.fragments.any { it is UserProfileFragment } })
        main.onBackPressed()
        assertTrue(TestBackend.waitFor(10) { main.supportFragmentManager.fragments.none { it is UserProfileFragment } })
        // With the server stopped, the refresh fails and the app reports it with a toast.
        server.stop() // a refresh that cannot reach the server says so
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(TestBackend.waitFor(10) { ShadowToast.getTextOfLatestToast() == "Unable to fetch leaderboard items" })
    }
}
