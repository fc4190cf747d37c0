package com.obvitra.stables

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.stables.api.StablesApiClient
import com.obvitra.stables.StablesScreens.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 12: My Stables lists the user's stables; a submitted open stable opens its summary, where delete asks first. */
@RunWith(RobolectricTestRunner::class)
class MyStablesTest {
    @After fun close() = StablesScreens.close()

    @Test
    fun stableSummaryAndDelete() {
        val server = TestBackend.start()
        val main = StablesScreens.logIn("cara@example.com")
        StablesScreens.openMyStables(main, "Gulfstream Evening")
        TestBackend.settle() // the stables fetch that the tab asked for has ended and its filtered list is shown
        val stables = StablesScreens.openMyStables(main)
        assertEquals(listOf("Gulfstream Evening"), stables.map { text(it, R.id.game_name) }) // her finished stables of earlier days are not listed

        StablesScreens.stableView(stables, "Gulfstream Evening").performClick()
        val summary = StablesScreens.waitShown(main, StablesFragment::class)
        TestBackend.waitFor { text(summary.requireView(), R.id.gameNameLabel) == "Gulfstream Evening" }
        // Cara's stable is full, 3 of 3.
        assertEquals("3/3", text(summary.requireView(), R.id.selectedCount))

        val delete = summary.requireView().findViewById<Button>(R.id.deleteStableButton)
        // Negative cancels; the server must still hold all three of her stables.
        delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The condition never holds, so this gives any stray delete one timeout to arrive before
        // counting.
        TestBackend.waitFor(1) { false }
        assertEquals(3, server.stablesOf("cara@example.com").size)

        // Positive confirms; her three stables drop to two.
        delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor { server.stablesOf("cara@example.com").size == 2 }
        assertTrue(server.stablesOf("cara@example.com").none { it["game"].asInt == 4 })
        // Her $120 plus the $5 fee refunded gives $125.
        assertEquals(125.0, server.balanceOf("cara@example.com")!!, 0.001)
        // Poll both at once: the summary closes and the list no longer has the game.
        assertTrue(TestBackend.waitFor { StablesScreens.shown(main, StablesFragment::class) == null &&
            StablesScreens.openMyStables(main).none { text(it, R.id.game_name) == "Gulfstream Evening" } })
    }

    /** A delete that the server answers with an error (the stable went meanwhile) is reported; the summary stays. */
    @Test
    fun deleteAnsweredWithError() {
        TestBackend.start()
        val main = StablesScreens.logIn("cara@example.com")
        StablesScreens.stableView(StablesScreens.openMyStables(main, "Gulfstream Evening"), "Gulfstream Evening").performClick()
        val summary = StablesScreens.waitShown(main, StablesFragment::class)
        // The stable is deleted behind the screen, so its own delete is answered with an error.
        assertTrue(StablesApiClient.getInstance().deleteStable(summary.stable!!.id!!).execute().isSuccessful)

        summary.requireView().findViewById<Button>(R.id.deleteStableButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "Unable to delete stable" })
        assertNotNull(StablesScreens.shown(main, StablesFragment::class))
    }

    /** The summary's countdown to first post goes on after the app was in the background. */
    @Test
    fun countdownAfterBackground() {
        TestBackend.start()
        val home = TestApp.logInController("cara@example.com")
        try {
            StablesScreens.stableView(StablesScreens.openMyStables(home.get(), "Gulfstream Evening"), "Gulfstream Evening").performClick()
            val label = StablesScreens.waitShown(home.get(), StablesFragment::class).requireView().findViewById<TextView>(R.id.gameTimerLabel)
            // Full background round trip; the countdown must keep running afterwards.
            home.pause().stop().restart().resume()
            val before = label.text.toString()
            // Three seconds of looper time must move the label.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertNotEquals(before, label.text.toString())
        } finally {
            // Tear down the controller even when an assertion fails.
            home.pause().stop().destroy()
        }
    }

    /**
     * Ann's stables by state: finished ones show their rank; a new empty one asks to be fixed and opens
     * the editor; the live one opens the leaderboard, not the summary.
     */
    @Test
    fun stablesOpenByState() {
        // Churchill Early Bird's races were run earlier today, so Ann's stable in it finished today
        TestBackend.startWith { seed ->
            val card = seed.getAsJsonArray("racecards")[0].asJsonObject.apply { addProperty("day_offset", 0) }
            // Races post 300, 270, 240 and so on minutes ago, all before now while the card has
            // fewer than ten races.
            card.getAsJsonArray("races").forEachIndexed { i, r -> r.asJsonObject.apply { remove("post_time"); addProperty("post_in_minutes", -300 + 30 * i) } }
        }
        val main = StablesScreens.logIn()
        // Entering leaves a new, empty, unsubmitted stable; dismissing it with no changes closes
        // without asking.
        StablesScreens.enterGame(main, "Gulfstream Park").dismiss()
        TestBackend.waitFor { StablesScreens.shown(main, EditStablesDialogFragment::class) == null }
        StablesScreens.openMyStables(main, "Churchill Early Bird", "Churchill Live", "Gulfstream Evening")
        TestBackend.settle()
        val stables = StablesScreens.openMyStables(main)
        assertEquals(3, stables.size) // Saratoga Sprint finished yesterday
        // A finished stable shows its rank as an ordinal, e.g. "2nd".
        assertTrue(text(StablesScreens.stableView(stables, "Churchill Early Bird"), R.id.stable_secondary_text).matches(Regex("\\d+(st|nd|rd|th)")))
        // The empty new stable asks to be fixed.
        assertEquals("Fix Stable", text(StablesScreens.stableView(stables, "Gulfstream Evening"), R.id.stable_secondary_text))

        StablesScreens.stableView(stables, "Gulfstream Evening").performClick()
        // A "Fix Stable" row opens the editor, not the summary.
        StablesScreens.waitShown(main, EditStablesDialogFragment::class).dismiss()
        TestBackend.waitFor { StablesScreens.shown(main, EditStablesDialogFragment::class) == null }
        StablesScreens.stableView(StablesScreens.openMyStables(main, "Churchill Live"), "Churchill Live").performClick()
        assertNotNull(StablesScreens.waitShown(main, LeaderboardDialogFragment::class))
        // The live stable opens the leaderboard only, with no summary behind it.
        assertNull(StablesScreens.shown(main, StablesFragment::class))
    }
}
