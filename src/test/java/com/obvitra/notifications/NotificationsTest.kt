/*
 * Robolectric tests drive the notifications screen through a logged-in MainActivity and check both
 * the rows on screen and the records TestBackend holds for the user. The main test is one ordered
 * story: bubble count, list, a delete in edit mode, a swipe, a pull-to-refresh and two row taps.
 * Each step expects the rows that the earlier steps left behind. Views are looked up again through
 * lambdas on every poll, because the fragment and its RecyclerView only exist after the click that
 * asks for them.
 */
package com.obvitra.notifications

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.RemoteMessage
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.notifications.data.models.Notification
import com.obvitra.rows
import com.obvitra.stables.StablesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class NotificationsTest {
    /**
     * Ann's account; the first test expects it to start with four notifications.
     */
    private val ann = "ann@example.com"

    /** The bell lists Ann's notifications; one opens its stable, one without an action does nothing; delete in edit mode dismisses it on the stand-in. */
    @Test
    fun viewOpenDismissRefresh() {
        val server = TestBackend.start()
        val main = TestApp.logIn(ann)
        // Read fresh on each call, so the waitFor polls see the count change after each removal.
        val bubble = { main.findViewById<TextView>(R.id.num_notifications_bubble).text.toString() }
        // waitFor reports whether its condition held within the limit, so it is wrapped in
        // assertTrue.
        assertTrue(TestBackend.waitFor(10) { bubble() == "4" })
        main.findViewById<View>(R.id.menu_notifications).performClick()
        // Null until the NotificationsFragment is attached and its view inflated, hence the safe
        // calls.
        val list = { main.supportFragmentManager.fragments.filterIsInstance<NotificationsFragment>().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.notif_list) }
        assertTrue(TestBackend.waitFor(10) { list()?.rows()?.size == 4 })
        val titles = { list()!!.rows().map { it.findViewById<TextView>(R.id.notif_title).text.toString() } }
        assertEquals(listOf("Midnight Rambler wins", "First post", "Results posted", "Welcome"), titles())
        // The day count is truncated, not rounded: 2800 minutes is about 46.7 hours, which reads
        // as 1 day, and 15000 minutes is about 10.4 days, which reads as 10. Only the text after "
        // - " is compared.
        assertEquals(listOf("1 Days Ago", "10 Days Ago"), // 2800 and 15000 minutes
            list()!!.rows().drop(2).map { it.findViewById<TextView>(R.id.notif_date).text.toString().substringAfter(" - ") })

        val fragment = main.supportFragmentManager.fragments.filterIsInstance<NotificationsFragment>().first()
        fragment.requireView().findViewById<View>(R.id.edit_btn).performClick()
        // A condition that is never true just lets one second pass before the edit-mode layout is
        // measured.
        TestBackend.waitFor(1) { false }
        val editRow = list()!!.rows()[2]
        // In edit mode the delete icon starts exactly where the info container ends.
        assertEquals(editRow.findViewById<View>(R.id.delete_icon).left, editRow.findViewById<View>(R.id.notif_info_container).right)
        editRow.findViewById<View>(R.id.delete_icon).performClick()
        // Both the server's records and the shown rows must drop to 3, so the delete reached
        // TestBackend and the list was redrawn.
        assertTrue(TestBackend.waitFor(10) { server.notificationsOf(ann).size == 3 && list()?.rows()?.size == 3 })
        assertEquals("3", bubble())

        // swipe the newest away, then pull to refresh
        val rv = list()!!
        // The callback is read from ItemTouchHelper's private mCallback field by reflection, so
        // onSwiped can be called without simulating a drag.
        val swipe = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
            .let { h -> ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(h) as ItemTouchHelper.Callback }
        // After the earlier delete, position 0 is "Midnight Rambler wins", leaving "First post"
        // and "Welcome".
        swipe.onSwiped(rv.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        assertTrue(TestBackend.waitFor(10) { server.notificationsOf(ann).size == 2 && list()?.rows()?.size == 2 })
        val refresh = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // The flag is set first so that the wait below can see it cleared once the refresh
        // completes. The listener is then taken from the private mListener field and called
        // directly.
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(TestBackend.waitFor(10) { !refresh.isRefreshing })
        assertEquals(listOf("First post", "Welcome"), titles())
        assertEquals("2", bubble())

        // The edit button is clicked a second time before the row taps. The taps are checked only
        // for whether a StablesFragment appears.
        fragment.requireView().findViewById<View>(R.id.edit_btn).performClick()
        TestBackend.waitFor(1) { false }
        list()!!.rows()[1].performClick() // "Welcome" has no action
        TestBackend.waitFor(1) { false }
        // After a one-second pause, no StablesFragment shows that tapping the row without an
        // action opened nothing.
        assertTrue(main.supportFragmentManager.fragments.none { it is StablesFragment })
        // Row 0 is now "First post", whose tap must open a StablesFragment.
        list()!!.rows()[0].performClick()
        assertTrue(TestBackend.waitFor(10) { main.supportFragmentManager.fragments.any { it is StablesFragment } })
    }

    /** Nothing to show: the empty state. */
    @Test
    fun emptyList() {
        TestBackend.start()
        val main = TestApp.logIn("dan@example.com")
        main.findViewById<View>(R.id.menu_notifications).performClick()
        val empty = { main.supportFragmentManager.fragments.filterIsInstance<NotificationsFragment>().firstOrNull()?.view?.findViewById<View>(R.id.no_data_container) }
        assertTrue(TestBackend.waitFor(10) { empty()?.visibility == View.VISIBLE })
        assertEquals(View.GONE, main.findViewById<View>(R.id.notification_bubble_container).visibility)
    }

    /** A notification stamped a little ahead of the device clock reads as just now. */
    @Test
    fun createdAheadOfTheDeviceClock() {
        // A creation time 5000 ms ahead of the clock gives a zero duration rather than a negative
        // one.
        assertEquals(0L, Notification(createdAt = Date(System.currentTimeMillis() + 5000)).timeSinceCreated.toDurationMillis())
    }

    /** A push message reaches the service without failing. */
    @Test
    fun pushMessage() {
        // setupService creates the service through its lifecycle. The test passes if
        // onMessageReceived does not throw; nothing is asserted.
        val service = Robolectric.setupService(NotificationsMessagingService::class.java)
        // The message carries only a title data field.
        service.onMessageReceived(RemoteMessage.Builder("123@fcm.googleapis.com").addData("title", "Results posted").build())
    }
}
