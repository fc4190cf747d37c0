package com.obvitra.home

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.snackbar.Snackbar
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.common.GameSupportDialog
import com.obvitra.common.GameSupportFaqFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private fun openSupport(main: MainActivity): View {
        main.findViewById<Button>(R.id.gameSupportButton).performClick()
        var dialog: GameSupportDialog? = null
        assertTrue(TestBackend.waitFor { dialog = main.supportFragmentManager.findFragmentByTag("GameSupport") as GameSupportDialog?; dialog?.isResumed == true })
        return dialog!!.requireView()
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun aFilledFormReachesWebToCaseAndTheDialogConfirms() {
        val server = TestBackend.start()
        val main = loginToMain().get()
        val form = openSupport(main)
        assertEquals("Ann Lee", form.findViewById<EditText>(R.id.contact_name_input).text.toString())
        form.type(R.id.email_input, "ann.lee@example.com")
        form.type(R.id.phone_input, "502-555-0100")
        form.findViewById<AppCompatSpinner>(R.id.type_input_spinner).setSelection(2)
        form.type(R.id.description_input, "My stable did not save.")
        form.findViewById<Button>(R.id.submit_btn).performClick()

        assertTrue(TestBackend.waitFor { server.webToCaseSubmissions.isNotEmpty() })
        val case = server.webToCaseSubmissions.single()
        assertEquals(listOf("Ann Lee", "ann.lee@example.com", "502-555-0100", "Games and Scoring", "My stable did not save."),
            listOf("name", "email", "phone", "type", "description").map { case.get(it).asString })
        assertTrue(TestBackend.waitFor { main.supportFragmentManager.findFragmentByTag("GameSupport") == null })
        val confirm = main.findViewById<View>(com.google.android.material.R.id.snackbar_text) as TextView?
        assertEquals("Your request has been sent. Our support team will contact you.", confirm?.text.toString())
    }

    @Test
    fun faqButtonsOpenTheirAnchorAndEmptyFieldsStopTheForm() {
        val server = TestBackend.start()
        val main = loginToMain().get()
        val form = openSupport(main)
        val dialog = main.supportFragmentManager.findFragmentByTag("GameSupport") as GameSupportDialog

        for ((button, anchor) in listOf(R.id.gs_faq_gameplay_btn to null, R.id.gs_faq_rewards_btn to "faq_rewards_anchor",
                R.id.gs_faq_deposit_btn to "faq_deposit_anchor", R.id.gs_faq_account_btn to "faq_account_anchor")) {
            form.findViewById<Button>(button).performClick()
            var faq: GameSupportFaqFragment? = null
            assertTrue(TestBackend.waitFor { faq = dialog.childFragmentManager.fragments.firstOrNull() as GameSupportFaqFragment?; faq?.isResumed == true })
            val scroll = faq!!.requireView().findViewById<ScrollView>(R.id.scrollView)
            if (anchor == null) assertEquals(0, scroll.scrollY)
            else {
                val target = faq!!.requireView().findViewWithTag<View>(anchor)
                assertTrue(anchor, TestBackend.waitFor(3) { scroll.scrollY > 0 && target.top in scroll.scrollY until scroll.scrollY + scroll.height })
            }
            form.findViewById<View>(R.id.close_button).performClick()
            assertTrue(TestBackend.waitFor(2) { dialog.childFragmentManager.fragments.isEmpty() })
        }
        assertTrue("close with the FAQ open goes back to the form", dialog.isAdded)

        for (id in listOf(R.id.contact_name_input, R.id.email_input, R.id.phone_input, R.id.description_input)) form.type(id, "")
        form.findViewById<Button>(R.id.submit_btn).performClick()
        assertEquals(listOf("Name is required", "Email is required", "Phone is required", "Description is required"),
            listOf(R.id.contact_name_input, R.id.email_input, R.id.phone_input, R.id.description_input).map { form.findViewById<EditText>(it).error?.toString() })
        form.type(R.id.contact_name_input, "Ann Lee"); form.type(R.id.email_input, "ann@example.com"); form.type(R.id.phone_input, "5025550100")
        form.findViewById<Button>(R.id.submit_btn).performClick()
        TestBackend.waitFor(1) { false }
        assertTrue("nothing reaches the stand-in", server.webToCaseSubmissions.isEmpty())
        assertNotNull(main.supportFragmentManager.findFragmentByTag("GameSupport"))

        form.findViewById<View>(R.id.close_button).performClick()
        assertTrue(TestBackend.waitFor(2) { main.supportFragmentManager.findFragmentByTag("GameSupport") == null })
    }
}
