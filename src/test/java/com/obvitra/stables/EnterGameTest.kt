/*
 * Robolectric tests for entering a game from the stables screens. StablesScreens handles login,
 * navigation and teardown. One test follows the full path from a track's game row to the edit
 * dialog, then checks the server's new stable and balance. One calls UserController's join and
 * funds checks directly on copies of a game with a changed limit or fee. One follows the
 * no-wagering-account branch to WageringActivity and checks that no stable was created.
 */
package com.obvitra.stables

import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.games.data.GamesRepository
import com.obvitra.stables.StablesScreens.text
import com.obvitra.user.UserController
import com.obvitra.wagering.WageringActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Job 9: entering a game creates a stable and opens it on My Stables; the other branches of "enter". */
@RunWith(RobolectricTestRunner::class)
class EnterGameTest {
    /**
     * Runs after every test, so screens left open do not carry into the next one.
     */
    @After fun close() = StablesScreens.close()

    @Test
    fun enterOpenGameCreatesStableAndOpensItForEditing() {
        val server = TestBackend.start()
        val main = StablesScreens.logIn()
        // enterGame returns the edit dialog shown for the new stable.
        val edit = StablesScreens.enterGame(main, "Gulfstream Park")

        // Page 2 of the pager is where the new stable is shown.
        assertEquals(2, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertEquals("Gulfstream Evening", text(edit.requireView(), R.id.game_name))
        // A new stable starts with none of its 3 selections made.
        assertEquals("0 / 3", text(edit.requireView(), R.id.stats_txt_1))
        // Game 4 is the entered game; exactly one stable in it must exist, still unsubmitted.
        val entered = server.stablesOf("ann@example.com").filter { it["game"].asInt == 4 }
        assertEquals(1, entered.size)
        assertFalse(entered[0]["is_submitted"].asBoolean)
        // Ann's balance once the entry fee has been charged.
        assertEquals(45.0, server.balanceOf("ann@example.com")!!, 0.001)
    }

    /** Cara has one stable in game 4 (limit 2) and $120; game 3 has started. */
    @Test
    fun canJoinGameAndHasEnoughFunds() {
        TestBackend.start()
        StablesScreens.logIn("cara@example.com")
        val user = UserController.getInstance()
        // forceUpdate before the read makes the game come from the server; blockingFirst waits for
        // its first value.
        fun game(id: Int) = GamesRepository.getInstance().forceUpdate().getGameById(id, false).blockingFirst()
        val open = game(4)
        // Without this wait, canJoinGame could be judged before her existing stable is known.
        TestBackend.waitFor { user.getStablesForGame(open).isNotEmpty() }   // her stables load after login

        assertTrue(user.canJoinGame(open))
        // With a limit of 1, her one stable already fills it.
        assertFalse(user.canJoinGame(open.copy(stable_limit = 1)))
        // A limit of -1 is treated as no limit.
        assertTrue(user.canJoinGame(open.copy(stable_limit = -1)))
        // Game 3 has started, so it cannot be joined.
        assertFalse(user.canJoinGame(game(3)))

        // A fee equal to her 120 balance is allowed; 120.5 is over it by half a unit.
        assertTrue(user.hasEnoughFunds(open.copy(entry_fee = 120.0)))
        assertFalse(user.hasEnoughFunds(open.copy(entry_fee = 120.5)))
    }

    /** Bob has no wagering account: "enter" asks him to set one up, which opens wagering; no stable is made. */
    @Test
    fun notEnoughFundsLeadsToWagering() {
        val server = TestBackend.start()
        val main = StablesScreens.logIn("bob@example.com")
        StablesScreens.gameRows(StablesScreens.openTrack(main, "Gulfstream Park"))[0].findViewById<Button>(R.id.enter_btn).performClick()
        TestBackend.waitFor { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.confirm_btn) != null }

        val funds = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.enter_contest_no_account), funds.findViewById<TextView>(R.id.title_txt).text.toString())
        funds.findViewById<Button>(R.id.confirm_btn).performClick()
        // Up to three started intents are read; the assertion message prints them if
        // WageringActivity is missing.
        val started = generateSequence { TestApp.nextStarted(3) }.take(3).map { it.component?.className }.toList()
        assertTrue(started.toString(), WageringActivity::class.java.name in started)
        // Confirming the dialog leads to wagering without creating a stable.
        assertTrue(server.stablesOf("bob@example.com").isEmpty())
    }
}
