/*
 * Tests the text watchers of the wagering forms on bare EditTexts, without an activity. field
 * attaches a watcher, and each setText then goes through it, so the watcher can rewrite the text.
 * The card watcher also keeps the detected type in curCardType, and the SSN watcher reports
 * validity changes to its listener.
 */
package com.obvitra.wagering

import android.widget.EditText
import com.obvitra.wagering.data.models.funding.CardType
import com.obvitra.wagering.utils.CreditCardNumberWatcher
import com.obvitra.wagering.utils.ExpirationWatcher
import com.obvitra.wagering.utils.SSNWatcher
import com.obvitra.wagering.utils.ValidSSNListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The form watchers' rules, on plain fields as the wagering forms use them. */
@RunWith(RobolectricTestRunner::class)
class WageringRulesTest {
    /**
     * The watcher is attached before any text is set, so every setText below passes through it.
     */
    private fun field(watcher: android.text.TextWatcher) = EditText(RuntimeEnvironment.getApplication()).apply { addTextChangedListener(watcher) }

    @Test
    fun cardNumberIsGroupedByTypeAndTypeResetsWhenCleared() {
        val watcher = CreditCardNumberWatcher()
        val number = field(watcher)
        // Mastercard numbers are grouped in fours.
        number.setText("5555555555554444")
        assertEquals(CardType.MASTERCARD, watcher.curCardType)
        assertEquals("5555 5555 5555 4444", number.text.toString())
        // Clearing the field resets the detected type to null.
        number.setText("")
        assertNull(watcher.curCardType)
        number.setText("378282246310005")
        assertEquals(CardType.AMEX, watcher.curCardType)
        // Amex numbers are grouped 4-6-5.
        assertEquals("3782 822463 10005", number.text.toString())
        number.setText("")
        number.setText("6011111111111117")
        assertEquals(CardType.DISCOVER, watcher.curCardType)
        number.setText("")
        // A number with no known type gets neither a type nor grouping.
        number.setText("9999")
        assertNull(watcher.curCardType)
        assertEquals("9999", number.text.toString())
    }

    @Test
    fun expiryTakesMonthSlashYear() {
        val expiry = field(ExpirationWatcher())
        expiry.setText("3")
        assertEquals("03", expiry.text.toString()) // a first digit above 1 is a one-digit month
        expiry.setText("1230")
        assertEquals("12/30", expiry.text.toString())
        expiry.setText("12305")
        assertEquals("12/30", expiry.text.toString()) // no more than mm/yy
    }

    @Test
    fun ssnIsValidOnlyWhenFull() {
        val changes = mutableListOf<Boolean>()
        // Records each validity change the watcher reports, in order.
        val ssn = field(SSNWatcher(object : ValidSSNListener { override fun onChangedValidity(valid: Boolean) { changes += valid } }))
        ssn.setText("12345")
        assertEquals("123-45", ssn.text.toString())
        // Dashes follow the third and fifth digits.
        ssn.setText("12345678")
        assertEquals("123-45-678", ssn.text.toString())
        ssn.setText("123456789")
        assertEquals("123-45-6789", ssn.text.toString())
        ssn.setText("1234567890")
        assertEquals("123-45-6789", ssn.text.toString()) // a tenth digit is not taken
        ssn.setText("1234")
        // Only two reports arrive: true when the ninth digit is reached and false when the number
        // is cut to four. The refused tenth digit leaves the number valid, so it reports nothing.
        assertEquals(listOf(true, false), changes)
    }

}
