/*
 * Tests the stable editor through the StablesScreens helpers: entering a game opens the editor,
 * runners are added from the race card, and the stats line, slot rows and buttons are checked
 * after each change. Results that reach the server are checked in its stored stables and the
 * user's balance, not only on screen. Two tests hold the server's answers to discard a stable
 * after the editor closed, and one test checks model values with no screens. Salaries traced
 * below: under the $30,000 cap Northern Drift costs $10,000, Midnight Rambler $9,000, Silver
 * Lining $8,000, Golden Spur $12,000 and Lucky Penny $6,000.
 */
package com.obvitra.stables

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.models.Race
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.StablesScreens.canAdd
import com.obvitra.stables.StablesScreens.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Job 10: build a stable from the race card, remove a runner, submit it; discard it. Game 4 (Gulfstream
 * Evening) takes 3 runners under a $30,000 cap.
 */
@RunWith(RobolectricTestRunner::class)
class EditStableTest {
    /**
     * Runs after every test in this class.
     */
    @After fun close() = StablesScreens.close()

    /**
     * Joins the two stats texts with a space, e.g. "3 / 3 $3,000": runners over slots, then what
     * is left of the cap.
     */
    private fun stats(edit: EditStablesDialogFragment) = text(edit.requireView(), R.id.stats_txt_1) + " " + text(edit.requireView(), R.id.stats_txt_2)
    private fun button(edit: EditStablesDialogFragment, id: Int) = edit.requireView().findViewById<Button>(id)

    @Test
    fun buildRemoveAndSubmitStable() {
        val server = TestBackend.start()
        val main = StablesScreens.logIn()
        val edit = StablesScreens.enterGame(main, "Gulfstream Park")
        for (name in listOf("Northern Drift", "Midnight Rambler", "Silver Lining")) StablesScreens.addRunner(main, edit, name)
        // 30,000 − 10,000 − 9,000 − 8,000 leaves $3,000 with all three slots filled.
        assertEquals("3 / 3 $3,000", stats(edit))

        val rows = StablesScreens.rows(edit.requireView().findViewById(R.id.runners_list))
        rows.first { text(it, R.id.runner_name) == "Midnight Rambler" }.findViewById<View>(R.id.remove_horse_btn).performClick()
        // Removing Midnight Rambler raises what is left from $3,000 to $12,000, its salary back;
        // the submit button stays hidden while a slot is open.
        assertEquals("2 / 3 $12,000", stats(edit))
        assertEquals(View.GONE, button(edit, R.id.submit_stable_btn).visibility)

        // Lucky Penny, $6,000 of the $12,000 left, fills the last slot, which makes submit usable.
        StablesScreens.addRunner(main, edit, "Lucky Penny")
        assertTrue(button(edit, R.id.submit_stable_btn).isEnabled)
        button(edit, R.id.submit_stable_btn).performClick()
        // The wait's result is not checked; the assertions below read the stored stable
        // themselves.
        TestBackend.waitFor { server.stablesOf("ann@example.com").any { it["game"].asInt == 4 && it["is_submitted"].asBoolean } }

        val saved = server.stablesOf("ann@example.com").first { it["game"].asInt == 4 }
        assertTrue(saved["is_submitted"].asBoolean)
        assertEquals(3, saved["runners"].asJsonArray.size())
        // Once submitted, the stable listed under My Stables is no longer marked Pending.
        val listed = StablesScreens.stableView(StablesScreens.openMyStables(main, "Gulfstream Evening"), "Gulfstream Evening")
        assertNotEquals("Pending", text(listed, R.id.stable_secondary_text))
    }

    /** A runner can be added only while a slot is open and its salary fits what is left of the cap. */
    @Test
    fun salaryAndRunnerLimits() {
        TestBackend.start()
        val main = StablesScreens.logIn()
        val edit = StablesScreens.enterGame(main, "Gulfstream Park")
        StablesScreens.addRunner(main, edit, "Northern Drift")   // $10,000
        // Two runners leave 30,000 − 22,000 = $8,000 for the one open slot.
        StablesScreens.addRunner(main, edit, "Golden Spur")      // $12,000

        val rc = StablesScreens.openRacecard(main, edit)
        for (row in StablesScreens.runnerRows(rc)) {
            // Keeps the digits only, so "$8,000" becomes 8000.
            val salary = text(row, R.id.runner_price).filter { it.isDigit() }.toInt()
            val picked = text(row, R.id.runner_name) in listOf("Northern Drift", "Golden Spur")
            // Only an unpicked runner of $8,000 or less may be added; the runner name is the
            // failure message.
            assertEquals(text(row, R.id.runner_name), !picked && salary <= 8000, canAdd(row))
            // The overlay marks unpicked runners that no longer fit; picked runners show neither
            // add nor overlay.
            assertEquals(!picked && salary > 8000, row.findViewById<View>(R.id.disabled_overlay).visibility == View.VISIBLE)
        }
        // Lucky Penny, $6,000, fits; adding it returns to the editor, which is awaited below.
        StablesScreens.runnerRows(rc).first { text(it, R.id.runner_name) == "Lucky Penny" }.findViewById<View>(R.id.add_horse_btn).performClick()
        TestBackend.waitFor { edit.isResumed }
        // 8,000 − 6,000 leaves $2,000 with all three slots filled.
        assertEquals("3 / 3 $2,000", stats(edit))
        assertTrue(StablesScreens.rows(edit.requireView().findViewById(R.id.runners_list)).none {
            it.findViewById<View>(R.id.edit_stable_runner_empty).visibility == View.VISIBLE })

        edit.requireView().findViewById<Button>(R.id.view_racecard_btn).performClick()
        // With all slots full, the race card opened again from the editor lets no runner be added.
        assertTrue(StablesScreens.runnerRows(StablesScreens.waitShown(main, RacecardDialogFragment::class)).none { canAdd(it) })
    }

    /** Sort by salary (either direction) or name lists all runners under no race header; standard groups them by race. */
    @Test
    fun racecardSorting() {
        TestBackend.start()
        val main = StablesScreens.logIn()
        val rc = StablesScreens.openRacecard(main, StablesScreens.enterGame(main, "Gulfstream Park"))
        val spinner = rc.requireView().findViewById<AppCompatSpinner>(R.id.sorting_type)
        fun salaries() = StablesScreens.runnerRows(rc).map { text(it, R.id.runner_price).filter { c -> c.isDigit() }.toInt() }
        fun names() = StablesScreens.runnerRows(rc).map { text(it, R.id.runner_name) }

        // The standard sort has 15 items and the salary sort 12 runners, so the standard list
        // holds three race headers among them.
        assertEquals(15, rc.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.runners_list).adapter!!.itemCount)
        // Item 1 sorts by salary; the 1 s wait always runs in full so the list is rebuilt before
        // it is read.
        spinner.setSelection(1)
        TestBackend.waitFor(1) { false }
        // Under a salary sort the headers are gone: 12 rows, all runners.
        assertEquals(12, salaries().size)
        assertEquals(salaries().sorted(), salaries())
        // Each click flips the direction; the second click puts it back to ascending before the
        // name sort.
        rc.requireView().findViewById<LinearLayout>(R.id.sort_direction).performClick()
        assertEquals(salaries().sortedDescending(), salaries())
        rc.requireView().findViewById<LinearLayout>(R.id.sort_direction).performClick()
        // Item 2 sorts by name.
        spinner.setSelection(2)
        TestBackend.waitFor(1) { false }
        assertEquals(names().sorted(), names())

        // Without a stable the card opens with the default cap left per horse.
        val noStable = RacecardDialogFragment.newInstance(null, arrayListOf())
        // The card is shown directly, without the editor, and awaited until resumed.
        FullscreenFragment.show(main, noStable, null)
        assertTrue(TestBackend.waitFor { noStable.isResumed })
        assertEquals("$50,000", text(noStable.requireView(), R.id.stats_txt_3))
    }

    /** A game's default mode and state, a race number not on its card, a coupled runner numbered "1A". */
    @Test
    fun gameAndRunnerValues() {
        // An empty mode counts as press association, and a default Game is not cancelled.
        assertTrue(Game(mode = "").isGamePressAssociation)
        assertFalse(Game().isCancelled)
        // A started game with only race 1 on its card does not report race 9 as over.
        assertFalse(Game(started = true, racecard_obj = Racecard(races = arrayListOf(Race(race_number = 1)))).isRaceOver(9))
        val runner = Runner(id = 1, program_number = "1A", race_number = 1, coupled = true)
        // A coupled runner numbered "1A" counts itself among its paired entries.
        assertEquals(listOf(runner), runner.pairedEntriesIn(listOf(runner)))
    }

    /** A discard answered after the editor closed (its post-time countdown ran out) deletes the stable without a crash. */
    @Test
    fun discardAnsweredAfterTheEditorClosed() {
        // The editor closes before the server answers the discard.
        val server = TestBackend.start()
        val edit = StablesScreens.enterGame(StablesScreens.logIn(), "Gulfstream Park")
        button(edit, R.id.discard_stable_btn).performClick()
        // While held, the server answers nothing, so the confirmed discard's request waits until
        // the editor is gone.
        TestBackend.held {
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cancel_changes_btn_confirm).performClick()
            edit.dismiss()   // what the countdown calls
            // Polls until the fragment is detached from its activity; the result is not checked.
            TestBackend.waitFor(2) { edit.activity == null }
        }
        // Always runs the full 3 s, so the released delete is answered and handled before the
        // check.
        TestBackend.waitFor(3) { false }
        assertTrue(server.stablesOf("ann@example.com").none { it["game"].asInt == 4 })
    }

    /** Closing with unsaved changes asks first; discarding deletes the stable and refunds the entry fee. */
    @Test
    fun unsavedChangesConfirmationAndDiscard() {
        // Checks that closing with changes asks first, that continuing keeps the editor, and that
        // discarding deletes and refunds on the server.
        val server = TestBackend.start()
        val main = StablesScreens.logIn()
        val edit = StablesScreens.enterGame(main, "Gulfstream Park")
        // Adding a runner makes the stable differ from what the server holds, so closing must ask
        // first.
        StablesScreens.addRunner(main, edit, "Lucky Penny")

        // With unsaved changes, dismissing shows the confirmation instead of closing.
        edit.dismiss()   // what the editor's post-time countdown calls
        val confirm = ShadowDialog.getLatestDialog()
        assertTrue(confirm.isShowing)
        confirm.findViewById<Button>(R.id.continue_editing_btn).performClick()
        assertFalse(confirm.isShowing)
        // Continuing closes only the confirmation; the editor stays resumed.
        assertTrue(edit.isResumed)

        button(edit, R.id.discard_stable_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cancel_changes_btn_confirm).performClick()
        TestBackend.waitFor { server.stablesOf("ann@example.com").none { it["game"].asInt == 4 } }
        assertTrue(server.stablesOf("ann@example.com").none { it["game"].asInt == 4 })
        // After the refund the server holds a balance of 50.0, compared within 0.001.
        assertEquals(50.0, server.balanceOf("ann@example.com")!!, 0.001)
        // The editor must be gone once the discard is handled.
        TestBackend.waitFor { StablesScreens.shown(main, EditStablesDialogFragment::class) == null }
        assertEquals(null, StablesScreens.shown(main, EditStablesDialogFragment::class))
    }
}
