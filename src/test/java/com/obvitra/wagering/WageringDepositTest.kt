/*
 * Tests the deposit form reached through Home, Add Funds and the account picker. openWith does
 * that path and waits until the lists and the form are ready. The tests then type amounts and
 * check the shown amount, fee and total against the balance TestBackend.server holds. The first
 * test deposits $75 by card and expects 125, which makes the starting balance 50. The second test
 * checks the $500 cap, the $10 minimum, the CVV check and the $2 card fee, then opens the same
 * form from the bank account, where no fee is charged.
 */
package com.obvitra.wagering

import android.view.View
import android.widget.EditText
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
class WageringDepositTest {

    /**
     * Each test must set this before calling openWith, which reads it.
     */
    private lateinit var w: WageringActivity

    /** Home -> Add Funds -> the first card (or bank account) in the account picker, once both lists and the app settings have loaded. */
    private fun openWith(list: Int): View {
        WageringTestSupport.home(w).click(R.id.add_funds_btn)
        val picker = w.shown<WageringSelectAccountFragment>()!!.requireView()
        // both lists loaded: a fetch answered after the picker has closed would find no view
        TestBackend.waitFor { listOf(R.id.cards_container, R.id.banks_container).all { picker.findViewById<LinearLayout>(it).childCount > 1 } }
        // Child 1 is the first saved account row, the same index the wait above counts past.
        picker.findViewById<LinearLayout>(list).getChildAt(1).performClick()
        // The form counts as ready only once its deposit button has a listener, because a click
        // made before that would do nothing.
        TestBackend.waitFor { w.shown<WageringFundAmountFragment>()?.view?.findViewById<View>(R.id.deposit_funds_btn)?.hasOnClickListeners() == true }
        return w.shown<WageringFundAmountFragment>()!!.requireView()
    }

    @Test
    fun depositWithCardRaisesBalance() {
        w = WageringTestSupport.open("ann@example.com")
        val form = openWith(R.id.cards_container)
        assertEquals("$10.00", form.text(R.id.desired_amount_textview))
        // The quick button sets the deposit to $50.00.
        form.click(R.id.quick_fifty)
        assertEquals("$50.00", form.text(R.id.deposit_amount_label))
        // Typed digits are read as cents, so "7500" is $75.00. Adding the $2.00 card fee gives the
        // $77.00 total.
        form.type(R.id.desired_amount_textview, "7500")
        assertEquals("$75.00", form.text(R.id.deposit_amount_label))
        assertEquals("$2.00", form.text(R.id.card_fee_label))
        assertEquals("$77.00", form.text(R.id.total_label))
        form.type(R.id.cvv_input, "123")
        form.click(R.id.deposit_funds_btn)
        // settle lets the deposit request finish before the server balance is read.
        TestBackend.settle()
        // A $50 balance plus the $75 deposit gives 125.
        assertEquals(125.0, TestBackend.server.balanceOf("ann@example.com")!!, 0.001)
        // Confirming the success dialog returns to home, whose balance updates once it reloads.
        dialog()!!.findViewById<View>(R.id.success_confirm_btn).performClick()
        TestBackend.waitFor { w.shown<WageringMainFragment>()?.view?.text(R.id.account_balance) == "$125.00" }
        assertEquals("$125.00", WageringTestSupport.home(w).text(R.id.account_balance))
    }

    @Test
    fun amountCapMinimumCvvAndFeeRules() {
        w = WageringTestSupport.open("ann@example.com")
        var form = openWith(R.id.cards_container)
        val amount = form.findViewById<EditText>(R.id.desired_amount_textview)
        // 60000 cents would be $600, so the field caps it at $500.00.
        form.type(R.id.desired_amount_textview, "60000")
        assertEquals("$500.00", amount.text.toString())
        // $5.00 is under the minimum, but it is kept while the field has focus.
        form.type(R.id.desired_amount_textview, "500")
        assertEquals("$7.00", form.text(R.id.total_label)) // $5.00 and the $2.00 card fee
        amount.requestFocus()
        form.findViewById<View>(R.id.cvv_input).requestFocus()
        assertEquals("$10.00", amount.text.toString()) // raised to the $10 minimum on leaving the field
        // No CVV was typed, so the deposit is refused on the form.
        form.click(R.id.deposit_funds_btn)
        assertEquals("Valid CVV number required", form.findViewById<EditText>(R.id.cvv_input).error?.toString())
        // The condition never holds, so this waits out the whole timeout, leaving time for any
        // request to land before the balance is checked.
        TestBackend.waitFor(1) { false }
        assertEquals(50.0, TestBackend.server.balanceOf("ann@example.com")!!, 0.001)

        // Closing every fragment returns to home, where openWith starts.
        w.closeAllFragments()
        form = openWith(R.id.banks_container)
        form.click(R.id.quick_twentyfive)
        // A bank deposit hides the fee row, so the total equals the amount.
        assertEquals(View.GONE, form.findViewById<View>(R.id.card_fee_row).visibility)
        assertEquals("$25.00", form.text(R.id.total_label)) // no fee from a bank account
    }
}
