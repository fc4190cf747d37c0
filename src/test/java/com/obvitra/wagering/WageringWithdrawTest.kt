package com.obvitra.wagering

import android.view.View
import android.widget.LinearLayout
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.wagering.WageringTestSupport.click
import com.obvitra.wagering.WageringTestSupport.dialog
import com.obvitra.wagering.WageringTestSupport.shown
import com.obvitra.wagering.WageringTestSupport.text
import com.obvitra.wagering.WageringTestSupport.type
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WageringWithdrawTest {
    @Test
    fun withdrawToBankLowersBalance() {
        val w = WageringTestSupport.open("ann@example.com")
        w.shown<WageringMainFragment>()!!.requireView().click(R.id.withdraw_btn)
        val picker = w.shown<WageringSelectAccountFragment>()!!.requireView()
        TestBackend.waitFor { picker.findViewById<LinearLayout>(R.id.banks_container).childCount > 1 }
        picker.findViewById<LinearLayout>(R.id.banks_container).getChildAt(1).performClick()
        TestBackend.waitFor(2) { false }
        val form = w.shown<WageringWithdrawFragment>()!!.requireView()
        assertEquals("$50.00", form.text(R.id.available_balance_label))
        form.type(R.id.withdraw_amount_view, "2000")
        assertEquals("$20.00", form.text(R.id.total_label))
        form.click(R.id.withdraw_funds_btn)
        TestBackend.waitFor { TestBackend.server.balanceOf("ann@example.com") == 30.0 }
        assertEquals(30.0, TestBackend.server.balanceOf("ann@example.com")!!, 0.001)
        dialog()!!.findViewById<View>(R.id.success_confirm_btn).performClick()
        TestBackend.waitFor { w.shown<WageringMainFragment>()?.view?.text(R.id.account_balance) == "$30.00" }
        assertEquals("$30.00", w.shown<WageringMainFragment>()!!.requireView().text(R.id.account_balance))
    }
}
