/*
 * Drives the card and bank-account forms of the wagering screens the way a user would, by typing
 * into fields and clicking buttons in a Robolectric activity from WageringTestSupport.open. The
 * first test adds a card and then a bank account. Each one passes through its form, its
 * confirmation screen and the next-steps panel, and the test checks both the record kept by
 * TestBackend.server and the rows the manage screen lists. The second test submits the card form
 * empty, then with a bad number, bad expiries and a short CID. It checks each field's error text
 * and that the confirmation screen is never reached. Each screen is looked up with shown only
 * after the click that opens it, so the steps must stay in this order.
 */
package com.obvitra.wagering

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.wagering.WageringTestSupport.click
import com.obvitra.wagering.WageringTestSupport.shown
import com.obvitra.wagering.WageringTestSupport.text
import com.obvitra.wagering.WageringTestSupport.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WageringAddFundingTest {

    @Test
    fun addCardAndBankAccountAreSavedAndListed() {
        // The server's saved cards and banks are read back by this same email later in the test.
        val w = WageringTestSupport.open("dan@example.com")
        // The setup button on home leads to the funding accounts screen, and its add-credit button
        // opens the card form. shown gives a nullable result, so the !! stops the test at the
        // first screen that did not come up.
        WageringTestSupport.home(w).click(R.id.setup_account_btn)
        w.shown<WageringFundingAccountsFragment>()!!.requireView().click(R.id.add_credit_btn)
        val form = w.shown<WageringAddCardFragment>()!!.requireView()
        // The number comes back grouped in fours because the field formats itself while it is
        // typed into.
        form.type(R.id.card_number_input, "4111111111111111")
        assertEquals("4111 1111 1111 1111", form.text(R.id.card_number_input))
        // The logo of the detected card type stays at alpha 1.0, and the other logos dim to 0.4.
        assertEquals(1.0f, form.findViewById<View>(R.id.visa_img).alpha)
        assertEquals(0.4f, form.findViewById<View>(R.id.mastercard_img).alpha)
        // A slash goes in after the two month digits, so "1230" reads "12/30".
        form.type(R.id.expiration_input, "1230")
        assertEquals("12/30", form.text(R.id.expiration_input))
        form.type(R.id.cvv_input, "123")
        form.type(R.id.first_name_input, "Dan")
        form.type(R.id.last_name_input, "Ford")
        form.type(R.id.address_input_1, "9 West St")
        form.type(R.id.city_input, "New York")
        form.type(R.id.zip_input, "10001")
        form.click(R.id.continue_btn)
        val confirm = w.shown<WageringConfirmCardFragment>()!!.requireView()
        assertEquals("4111 1111 1111 1111", confirm.text(R.id.review_card_number_txt))
        confirm.click(R.id.review_save_btn)
        // Saving is asynchronous, so the server's record is read only after the next-steps panel
        // turns visible.
        TestBackend.waitFor { confirm.findViewById<View>(R.id.wagering_next_steps).visibility == View.VISIBLE }
        // single() also proves that exactly one card was stored for this user.
        assertEquals("VISA", TestBackend.server.cardsOf("dan@example.com").single().get("cardType").asString)
        confirm.click(R.id.next_steps_close_btn)
        // Waiting for the activity's card list to hold the card lets the manage screen open on the
        // loaded list.
        TestBackend.waitFor { w.cards.size == 1 }

        WageringTestSupport.home(w).click(R.id.manage_btn)
        w.shown<WageringManageFundingFragment>()!!.requireView().click(R.id.add_bank_btn)
        val bank = w.shown<WageringAddBankFragment>()!!.requireView()
        bank.type(R.id.routing_input, "021000021")
        // The account number goes into both number fields, since the form takes it twice.
        bank.type(R.id.account_number_input, "000111222333")
        bank.type(R.id.account_number_input_2, "000111222333")
        bank.click(R.id.continue_btn)
        val confirmBank = w.shown<WageringConfirmBankFragment>()!!.requireView()
        confirmBank.click(R.id.review_save_btn)
        TestBackend.waitFor { confirmBank.findViewById<View>(R.id.wagering_next_steps).visibility == View.VISIBLE }
        // The stored nickname ends in 2333, the last four digits of 000111222333.
        assertEquals("Check/2333", TestBackend.server.banksOf("dan@example.com").single().get("nickname").asString)
        confirmBank.click(R.id.next_steps_close_btn)
        TestBackend.waitFor { w.bankAccounts.size == 1 }

        WageringTestSupport.home(w).click(R.id.manage_btn)
        val manage = w.shown<WageringManageFundingFragment>()!!.requireView()
        // Each list's first entry is child 1 of its container. The amounts are then checked as the
        // user sees them, with the bank number masked to its last four digits.
        assertEquals("VISA", manage.findViewById<LinearLayout>(R.id.cards_container).getChildAt(1).text(R.id.card_type_txt))
        assertEquals("****2333", manage.findViewById<LinearLayout>(R.id.banks_container).getChildAt(1).text(R.id.bank_account_num_txt))
    }

    @Test
    fun cardFormRefusesMissingInvalidOrExpiredInput() {
        val w = WageringTestSupport.open("dan@example.com")
        WageringTestSupport.home(w).click(R.id.setup_account_btn)
        w.shown<WageringFundingAccountsFragment>()!!.requireView().click(R.id.add_credit_btn)
        val form = w.shown<WageringAddCardFragment>()!!.requireView()
        // Gives the field's error text, or null when the field shows no error.
        fun error(id: Int) = form.findViewById<EditText>(id).error?.toString()
        // Pressing continue on an empty form marks each of the eight fields below "Required".
        form.click(R.id.continue_btn)
        for (id in listOf(R.id.card_number_input, R.id.expiration_input, R.id.cvv_input, R.id.first_name_input,
                R.id.last_name_input, R.id.address_input_1, R.id.city_input, R.id.zip_input)) assertEquals("Required", error(id))

        // The remaining fields are filled with valid values, so only the number and expiry can
        // fail from here on.
        mapOf(R.id.first_name_input to "Dan", R.id.last_name_input to "Ford", R.id.address_input_1 to "9 West St",
            R.id.city_input to "New York", R.id.zip_input to "10001", R.id.cvv_input to "123").forEach { (id, v) -> form.type(id, v) }
        form.type(R.id.card_number_input, "411111111111111") // 15 digits: no Visa number
        form.type(R.id.expiration_input, "1230")
        form.click(R.id.continue_btn)
        assertEquals("Valid credit card is required", error(R.id.card_number_input))
        form.type(R.id.card_number_input, "4111111111111111")
        // The expiry under test is the assertion's message, which shows which of the two slipped
        // through.
        for (expiry in listOf("1330", "0120")) {
            form.type(R.id.expiration_input, expiry) // month 13; a year gone by
            form.click(R.id.continue_btn)
            assertEquals(expiry, "Valid expiration required", error(R.id.expiration_input))
        }
        form.type(R.id.expiration_input, "1230")
        // Clearing the field first lets the watcher drop the Visa type before an Amex number is
        // typed.
        form.type(R.id.card_number_input, "")
        form.type(R.id.card_number_input, "378282246310005")
        // An Amex number is grouped 4-6-5, and its logo lights instead of Visa's.
        assertEquals("3782 822463 10005", form.text(R.id.card_number_input))
        assertEquals(1.0f, form.findViewById<View>(R.id.amex_img).alpha)
        // A three-digit code is refused once the card is Amex, with the CID wording.
        form.type(R.id.cvv_input, "123")
        form.click(R.id.continue_btn)
        assertEquals("Valid CID number required", error(R.id.cvv_input))
        // None of the refused attempts reached the confirmation screen.
        assertNull(w.shown<WageringConfirmCardFragment>())
    }
}
