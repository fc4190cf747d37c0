/*
 * Tests managing saved cards and bank accounts, with each edit, deactivation, reactivation and
 * deletion checked on TestBackend.server. synced compares the activity's lists with the server's,
 * by guid and status. openRow waits for that before every visit, so each row reflects the step
 * before it. openRow also records the row's action text in action for later asserts. confirmDialog
 * waits for a showing dialog that holds the given button and then clicks it. Two further tests
 * read the card limit from the app settings and check that adding past the limits is refused.
 */
package com.obvitra.wagering

import android.view.View
import android.widget.LinearLayout
import com.obvitra.AppSettings
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.wagering.WageringTestSupport.click
import com.obvitra.wagering.WageringTestSupport.shown
import com.obvitra.wagering.WageringTestSupport.text
import com.obvitra.wagering.WageringTestSupport.type
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertNull
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.BankAccountType
import com.obvitra.wagering.data.models.funding.Card
import android.widget.RadioButton
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WageringManageFundingTest {

    private val ANN = "ann@example.com"
    private lateinit var w: WageringActivity

    /** The screen's lists hold what the stand-in holds (guid and status of each card and bank account). */
    private fun synced() = listOf(w.cards.map { it.guid to it.status.name }, w.bankAccounts.map { it.guid to it.status?.name }) ==
        listOf(TestBackend.server.cardsOf(ANN), TestBackend.server.banksOf(ANN)).map { l -> l.map { it.get("guid").asString to it.get("status").asString } }

    /** Home -> Manage, then the first row of the given list; [action] is that row's action text. */
    private var action = ""
    private fun openRow(list: Int): View {
        // Without this wait, the row could still show its status from before the last change, and
        // action would be stale.
        TestBackend.waitFor { w.shown<WageringMainFragment>() != null && synced() }
        WageringTestSupport.home(w).click(R.id.manage_btn)
        val row = w.shown<WageringManageFundingFragment>()!!.requireView().findViewById<LinearLayout>(list).getChildAt(1)
        // Cards and bank accounts keep their action text in different views.
        action = row.text(if (list == R.id.cards_container) R.id.card_action_txt else R.id.account_action_txt)
        row.performClick()
        // Whichever form the row opened, card or bank, is returned.
        TestBackend.settle() // the card or account as the stand-in has it fills the form
        return (w.shown<WageringAddCardFragment>() ?: w.shown<WageringAddBankFragment>())!!.requireView()
    }

    /** Clicks the button of the dialog that shows it, once it shows. */
    private fun confirmDialog(button: Int) {
        // A dialog from the previous step may still be the latest one. Checking for this step's
        // button tells the two apart.
        TestBackend.waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(button) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
    }

    @Test
    fun editDeactivateReactivateAndDeleteReachTheStandIn() {
        w = WageringTestSupport.open(ANN)
        // Re-reads the server on each call, and single() checks there is exactly one card every
        // time.
        val card = { TestBackend.server.cardsOf(ANN).single() }
        // The number and CVV are typed again together with the new city before continuing.
        openRow(R.id.cards_container).apply {
            type(R.id.card_number_input, "4111111111111111")
            type(R.id.cvv_input, "123")
            type(R.id.city_input, "Lexington")
            click(R.id.continue_btn)
        }
        w.shown<WageringConfirmCardFragment>()!!.requireView().click(R.id.review_save_btn)
        confirmDialog(R.id.success_confirm_btn)
        TestBackend.waitFor { w.shown<WageringMainFragment>() != null }
        // The new city reaches the server under billingAddress.
        assertEquals("Lexington", card().getAsJsonObject("billingAddress").get("city").asString)

        // Removing asks first, deactivate or delete, and then shows a confirmation, so two dialogs
        // are answered.
        openRow(R.id.cards_container).click(R.id.remove_card_txt)
        confirmDialog(R.id.remove_card_deactivate_btn)
        confirmDialog(R.id.deactivated_confirm_btn)
        assertEquals("INACTIVE", card().get("status").asString)
        // An inactive card's row reads "Reactivate", as openRow stored it before the click.
        openRow(R.id.cards_container).click(R.id.reactivate_card_btn)
        assertEquals("Reactivate", action)
        confirmDialog(R.id.reactivated_confirm_btn)
        assertEquals("ACTIVE", card().get("status").asString)
        openRow(R.id.cards_container).click(R.id.remove_card_txt)
        // Delete removes the card from the server altogether instead of changing its status.
        confirmDialog(R.id.remove_card_delete_btn)
        confirmDialog(R.id.deleted_confirm_btn)
        assertTrue(TestBackend.server.cardsOf(ANN).isEmpty())

        val bank = { TestBackend.server.banksOf(ANN).single() }
        // A form given a savings account starts with the savings radio checked.
        w.loadNextFragment(WageringAddBankFragment.newInstance(BankAccount(bankAccountType = BankAccountType.SAVINGS)))
        assertTrue(w.shown<WageringAddBankFragment>()!!.requireView().findViewById<RadioButton>(R.id.account_type_savings_radio).isChecked)
        // Returns to home so that openRow can start from there.
        w.closeAllFragments()
        openRow(R.id.banks_container).click(R.id.remove_deactivate_bank_btn)
        // Bank accounts use the same dialog buttons as cards.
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
        assertTrue(TestBackend.server.banksOf(ANN).isEmpty())
        // Once both lists are empty, home shows the setup panel again.
        TestBackend.waitFor { w.cards.isEmpty() && w.bankAccounts.isEmpty() }
        assertEquals(View.VISIBLE, WageringTestSupport.home(w).findViewById<View>(R.id.wagering_setup_account).visibility)
    }

    @Test
    fun appSettingsAreReadableInTheFetchCallback() {
        TestBackend.start()
        var max = 0
        // The max is read inside the callback, so the settings must already be stored when the
        // callback runs.
        AppSettings.fetchAppSettings { max = AppSettings.getMaxCreditCards() }
        // waitFor returns whether the condition came true, so this fails if the callback never
        // ran.
        assertTrue(TestBackend.waitFor { max != 0 })
        assertEquals(3, max)
    }

    @Test
    fun cardLimitFromAppSettingsAndOneBankAccount() {
        w = WageringTestSupport.open(ANN)
        // The API calls skip the forms. With the user's existing card, they make three cards,
        // which is the limit of 3.
        repeat(2) { WageringApiClient.getInstance().addCard(Card(cardNumber = "5555555555554444", cardExpirationDate = "12/30")).blockingGet() }
        WageringTestSupport.home(w).click(R.id.add_funds_btn) // Add Funds loads the app settings: MaxCCs 3
        TestBackend.settle() // and both account lists
        w.closeAllFragments()
        // The manage screen must list all three cards before the limit can apply.
        TestBackend.waitFor { w.shown<WageringMainFragment>() != null && synced() }
        WageringTestSupport.home(w).click(R.id.manage_btn)
        val manage = w.shown<WageringManageFundingFragment>()!!.requireView()
        // The add buttons check the limits when tapped, and only a toast appears.
        manage.click(R.id.add_card_btn)
        assertEquals("Delete one of the cards already on your account to add another one.", ShadowToast.getTextOfLatestToast())
        manage.click(R.id.add_bank_btn)
        assertEquals("Only one bank account can be tied to your ObviTra account.", ShadowToast.getTextOfLatestToast())
        // Neither add form opened.
        assertNull(w.shown<WageringAddCardFragment>() ?: w.shown<WageringAddBankFragment>())
    }
}
