package com.obvitra.wagering

import android.view.View
import android.widget.LinearLayout
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.WageringTestSupport.click
import com.obvitra.wagering.WageringTestSupport.dialog
import com.obvitra.wagering.WageringTestSupport.shown
import com.obvitra.wagering.WageringTestSupport.text
import com.obvitra.wagering.WageringTestSupport.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class WageringWithdrawTest {

    /** Home -> Withdraw -> the bank account in the account picker. */
    private fun pickBank(w: WageringActivity): View {
        WageringTestSupport.home(w).click(R.id.withdraw_btn)
        val picker = w.shown<WageringSelectAccountFragment>()!!.requireView()
        // The second child is clicked below, so this waits until the banks have loaded and at
        // least two children exist.
        TestBackend.waitFor { picker.findViewById<LinearLayout>(R.id.banks_container).childCount > 1 }
        picker.findViewById<LinearLayout>(R.id.banks_container).getChildAt(1).performClick()
        return w.shown<WageringWithdrawFragment>()!!.requireView()
    }

    @Test
    fun withdrawToBankLowersBalance() {
        val w = WageringTestSupport.open("ann@example.com")
        val form = pickBank(w)
        assertEquals("$50.00", form.text(R.id.available_balance_label))
        // Typed digits count as cents: 2000 shows as $20.00.
        form.type(R.id.withdraw_amount_view, "2000")
        assertEquals("$20.00", form.text(R.id.total_label))
        form.click(R.id.withdraw_funds_btn)
        TestBackend.settle()
        assertEquals(30.0, TestBackend.server.balanceOf("ann@example.com")!!, 0.001)
        dialog()!!.findViewById<View>(R.id.success_confirm_btn).performClick()
        // Home may still show the old balance at first, so this waits for the new figure before
        // the final check.
        TestBackend.waitFor { w.shown<WageringMainFragment>()?.view?.text(R.id.account_balance) == "$30.00" }
        assertEquals("$30.00", WageringTestSupport.home(w).text(R.id.account_balance))
    }

    @Test
    fun amountOverBalanceIsCappedAndZeroRefused() {
        val w = WageringTestSupport.open("ann@example.com")
        val form = pickBank(w)
        // 999900 cents is $9999.00, which is above the $50.00 balance, so the field is rewritten
        // to the balance and the total follows it.
        form.type(R.id.withdraw_amount_view, "999900")
        assertEquals("$50.00", form.text(R.id.withdraw_amount_view))
        assertEquals("$50.00", form.text(R.id.total_label))
        form.type(R.id.withdraw_amount_view, "0")
        form.click(R.id.withdraw_funds_btn)
        assertTrue(WageringTestSupport.shows(w, "Amount must be greater than zero"))
        // The refused zero amount leaves the server balance untouched.
        assertEquals(50.0, TestBackend.server.balanceOf("ann@example.com")!!, 0.001)
        // An HTTP error with an empty body shows no message and does not throw.
        WageringApiClient.showErrorMessages(w, HttpException(Response.error<Any>(502, ResponseBody.create(null, ""))))
    }
}
