/*
 * Logs a seed user in, opens the credit screen from the navigation drawer and checks the balance
 * and the three credit rows the backend returns. It then hands the credit fragment another page
 * directly and counts the rows the adapter announces as inserted.
 */
package com.obvitra.credit

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.credit.data.models.Credit
import java.util.Date
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreditActivityTest {

    @Test
    fun drawerCreditListsGameCreditsAndLoadsMore() {
        TestBackend.start()
        val main = TestApp.logIn("cara@example.com")
        // Selecting the item only starts CreditActivity by intent, so the test builds the activity
        // itself from the intent nextStarted returns.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_credit))
        val credit = Robolectric.buildActivity(CreditActivity::class.java, TestApp.nextStarted()).setup().get()
        TestBackend.waitFor(3) { false }
        credit.findViewById<android.view.View>(R.id.view_credit_activity_btn).performClick()
        val list = credit.findViewById<RecyclerView>(R.id.activity_credit_list)
        TestBackend.waitFor { list.adapter!!.itemCount == 3 }
        assertEquals("$7.00", credit.findViewById<TextView>(R.id.credit_balance).text.toString())
        assertEquals(3, list.adapter!!.itemCount)

        // The insert notifications are counted here, rather than reading the item count, so the
        // check sees exactly the rows the two-item page adds.
        var inserted = 0
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += itemCount }
        })
        credit.supportFragmentManager.fragments.filterIsInstance<CreditFragment>().single()
            .updateActivity(arrayListOf(Credit(Date(), 1.0, "One"), Credit(Date(), 2.0, "Two")), 5) // a page of two
        assertEquals(2, inserted)
    }
}
