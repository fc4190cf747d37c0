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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WageringManageFundingTest {
    private lateinit var w: WageringActivity

    /** Home -> Manage, then the first row of the given list; returns that row's action text too. */
    private var action = ""
    private fun openRow(list: Int): View {
        TestBackend.waitFor(2) { false }
        w.shown<WageringMainFragment>()!!.requireView().click(R.id.manage_btn)
        val row = w.shown<WageringManageFundingFragment>()!!.requireView().findViewById<LinearLayout>(list).getChildAt(1)
        action = row.text(if (list == R.id.cards_container) R.id.card_action_txt else R.id.account_action_txt)
        row.performClick()
        TestBackend.waitFor(2) { false }
        return (w.shown<WageringAddCardFragment>() ?: w.shown<WageringAddBankFragment>())!!.requireView()
    }

    private fun confirmDialog(button: Int) {
        dialog()!!.findViewById<View>(button).performClick()
        TestBackend.waitFor(2) { false }
    }

    @Test
    fun editDeactivateReactivateAndDeleteReachTheStandIn() {
        w = WageringTestSupport.open("ann@example.com")
        val card = "ann@example.com".let { { TestBackend.server.cardsOf(it).single() } }
        openRow(R.id.cards_container).apply {
            type(R.id.card_number_input, "4111111111111111")
            type(R.id.cvv_input, "123")
            type(R.id.city_input, "Lexington")
            click(R.id.continue_btn)
        }
        w.shown<WageringConfirmCardFragment>()!!.requireView().click(R.id.review_save_btn)
        confirmDialog(R.id.success_confirm_btn)
        assertEquals("Lexington", card().getAsJsonObject("billingAddress").get("city").asString)

        openRow(R.id.cards_container).click(R.id.remove_card_txt)
        confirmDialog(R.id.remove_card_deactivate_btn)
        confirmDialog(R.id.deactivated_confirm_btn)
        assertEquals("INACTIVE", card().get("status").asString)
        openRow(R.id.cards_container).click(R.id.reactivate_card_btn)
        assertEquals("Reactivate", action)
        confirmDialog(R.id.reactivated_confirm_btn)
        assertEquals("ACTIVE", card().get("status").asString)
        openRow(R.id.cards_container).click(R.id.remove_card_txt)
        confirmDialog(R.id.remove_card_delete_btn)
        confirmDialog(R.id.deleted_confirm_btn)
        assertTrue(TestBackend.server.cardsOf("ann@example.com").isEmpty())

        val bank = { TestBackend.server.banksOf("ann@example.com").single() }
        openRow(R.id.banks_container).click(R.id.remove_deactivate_bank_btn)
        confirmDialog(R.id.remove_card_deactivate_btn)
        confirmDialog(R.id.deactivated_confirm_btn)
        assertEquals("INACTIVE", bank().get("status").asString)
        openRow(R.id.banks_container).click(R.id.reactivate_account_btn)
        assertEquals("Reactivate", action)
        confirmDialog(R.id.reactivated_confirm_btn)
        assertEquals("ACTIVE", bank().get("status").asString)
        openRow(R.id.banks_container).click(R.id.remove_deactivate_bank_btn)
        confirmDialog(R.id.remove_card_delete_btn)
        confirmDialog(R.id.deleted_confirm_btn)
        assertTrue(TestBackend.server.banksOf("ann@example.com").isEmpty())
        TestBackend.waitFor { w.cards.isEmpty() && w.bankAccounts.isEmpty() }
        assertEquals(View.VISIBLE, w.shown<WageringMainFragment>()!!.requireView().findViewById<View>(R.id.wagering_setup_account).visibility)
    }
}
