package com.obvitra.wagering

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WageringSSNTest {

    @Test
    fun claimingStoresSsnAndHidesLobbyPrompt() {
        TestBackend.start()
        val main = TestApp.logIn("dan@example.com")
        val prompt = main.findViewById<View>(R.id.ssn_required_prompt_btn)
        TestBackend.waitFor { prompt.visibility == View.VISIBLE }
        prompt.performClick()
        // The condition is never true, so this only lets time pass for the dialog fragment to be
        // added before it is looked up by tag.
        TestBackend.waitFor(2) { false }
        val dialog = main.supportFragmentManager.findFragmentByTag("wageringSSNDialog") as WageringSSNDialog
        val input = dialog.requireView().findViewById<EditText>(R.id.ssn_input)
        val claim = dialog.requireView().findViewById<Button>(R.id.claim_winnings_btn)
        input.setText("12345678")
        // Eight digits are one short, so the button stays disabled.
        assertFalse(claim.isEnabled)
        input.setText("123456789")
        assertEquals("123-45-6789", input.text.toString())
        assertTrue(claim.isEnabled)
        claim.performClick()
        TestBackend.waitFor { TestBackend.server.wageringAccountOf("dan@example.com")!!.get("ssnRequired").asBoolean.not() }
        // The form shows dashes, but the stored value is the nine digits alone.
        assertEquals("123456789", TestBackend.server.wageringAccountOf("dan@example.com")!!.getAsJsonObject("demographics").get("ssn").asString)
        TestBackend.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        TestBackend.waitFor(2) { prompt.visibility == View.GONE }
        assertEquals(View.GONE, prompt.visibility)
    }
}
