/*
 * Checks the wagering home screen on the activity from WageringTestSupport: the balance and its
 * refresh after a deposit, the activity list with one date header per day, the activity panel
 * toggle, and the buttons that open the fund, withdraw and manage screens. A second test opens the
 * setup screen for a user without a wagering account.
 */
package com.obvitra.wagering

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.common.ActivityItem
import com.obvitra.wagering.data.models.Activity
import com.obvitra.wagering.data.models.funding.Transaction
import com.obvitra.wagering.WageringTestSupport.click
import com.obvitra.wagering.WageringTestSupport.shown
import com.obvitra.wagering.WageringTestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class WageringHomeTest {

    @Test
    fun homeShowsBalanceActivityAndOpensEachScreen() {
        // Ann's seeded wagering account starts at $50.00.
        val w = WageringTestSupport.open("ann@example.com")
        val home = WageringTestSupport.home(w)
        assertEquals("$50.00", home.text(R.id.account_balance))
        val list = home.findViewById<RecyclerView>(R.id.activity_list)
        TestBackend.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(6, list.adapter!!.itemCount) // three entries, each under its own date header
        // Two entries of one day at different times share that day's header.
        w.shown<WageringMainFragment>()!!.apply {
            // Both entries fall on the same day at 10:00 and 15:00, so updateActivity builds one
            // header and two rows: 3 items.
            activityList = listOf(10, 15).map { Activity(transactionAmount = 5.0, activityDateTimeUtc = GregorianCalendar(2026, Calendar.MARCH, 4, it, 0).time) }
            updateActivity()
        }
        assertEquals(3, list.adapter!!.itemCount)
        val row = LayoutInflater.from(w).inflate(R.layout.list_item_wagering_activity, null) as LinearLayout
        ActivityItem(row).bind(w, Activity()) // an entry without an amount
        // The missing amount shows as zero with a plus sign.
        assertEquals("+ 0.00", row.text(R.id.activity_amount_txt))

        // A balance fetched on resume is shown.
        WageringApiClient.getInstance().makeDeposit(Transaction(TestBackend.server.banksOf("ann@example.com").single().get("guid").asString, 10.0, 0.0)).blockingGet()
        // Called as a resume would call it; after the $10 deposit above, 50 + 10 shows $60.00.
        w.shown<WageringMainFragment>()!!.presenter.refreshAccountBalance()
        TestBackend.waitFor { home.text(R.id.account_balance) == "$60.00" }
        // waitFor's result is not asserted, so the balance is checked again.
        assertEquals("$60.00", home.text(R.id.account_balance))

        val container = home.findViewById<View>(R.id.activity_list_container)
        // The first press shows the full list and hides the preview; the second hides the list
        // again.
        home.click(R.id.view_activity_btn)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.activity_preview).visibility)
        home.click(R.id.view_activity_btn)
        TestBackend.waitFor(1) { container.visibility == View.GONE }
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.activity_preview).visibility)

        // Each button is paired with the fragment class it must open.
        for ((button, screen) in listOf(R.id.add_funds_btn to WageringFundAmountFragment::class.java,
                R.id.withdraw_btn to WageringWithdrawFragment::class.java,
                R.id.manage_btn to WageringManageFundingFragment::class.java)) {
            // Home is looked up again on each pass, after the previous screen was closed.
            WageringTestSupport.home(w).click(button)
            // The never-true condition only lets the fragment transaction run.
            TestBackend.waitFor(1) { false }
            assertNotNull(screen.simpleName, w.supportFragmentManager.fragments.firstOrNull { screen.isInstance(it) })
            // Closing returns to home before the next button is pressed.
            w.closeAllFragments()
            TestBackend.waitFor(1) { false }
        }
    }

    @Test
    fun setupButtonOpensWithoutAWageringAccount() {
        val w = WageringTestSupport.open("bob@example.com") // no wagering account: the balance fetch fails
        w.shown<WageringMainFragment>()!!.requireView().click(R.id.setup_account_btn)
        // The setup button opens the funding accounts screen even though the balance fetch failed.
        assertNotNull(w.shown<WageringFundingAccountsFragment>())
    }
}
