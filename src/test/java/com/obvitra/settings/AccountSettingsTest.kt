/*
 * Robolectric tests open the account settings dialog from the navigation drawer and exercise its
 * stable-name, contact-info and password-reset sections against TestBackend. Successful saves are
 * checked in the server's JSON. Form checks are verified by the errors set on the inputs and by
 * server values that stay as seeded. A failed update is checked against the account cached in
 * UserController. Each test first waits for that cached wagering account to load before opening
 * the dialog.
 */
package com.obvitra.settings

import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.navigation.NavigationView
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.user.UserController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    /**
     * The seeded account whose stable name starts as "Lee Stables" and city as "Louisville", as
     * formChecks asserts.
     */
    private val ann = "ann@example.com"

    /**
     * The item is selected by id through the drawer menu rather than by a tap.
     */
    private fun open(main: MainActivity): View {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_account_settings, 0)
        var v: View? = null
        // The view is captured inside the condition, so the fragment is looked up only once per
        // poll and the non-null view is returned.
        assertTrue(TestBackend.waitFor(10) { main.supportFragmentManager.fragments.filterIsInstance<AccountSettingsDialogFragment>().firstOrNull()?.view?.also { v = it } != null })
        return v!!
    }

    /** Rename the stable, edit contact information, reset the password. */
    @Test
    fun renameEditContactResetPassword() {
        val server = TestBackend.start()
        val main = TestApp.logIn(ann)
        // The result is not asserted; the wait only lets the account load.
        TestBackend.waitFor(10) { UserController.instance.userWageringAccount != null }
        val v = open(main)
        v.findViewById<View>(R.id.rename_stable_btn).performClick()
        v.findViewById<EditText>(R.id.stable_name_input).setText("Lee Racing")
        // The acceptance switch is turned on here and in formChecks. In formChecks this means the
        // blank name alone is what stops the save.
        v.findViewById<SwitchCompat>(R.id.acceptChange).isChecked = true
        v.findViewById<View>(R.id.stable_name_save_btn).performClick()
        // Reading the server's profile object proves the save reached TestBackend, not just the
        // local view.
        assertTrue(TestBackend.waitFor(10) { server.userJson(ann)!!.getAsJsonObject("profile")["stable_name"].asString == "Lee Racing" })
        // A successful save hides the stable_name_edit section.
        assertTrue(TestBackend.waitFor(5) { v.findViewById<View>(R.id.stable_name_edit).visibility == View.GONE })
        assertEquals("Lee Racing", v.findViewById<EditText>(R.id.stable_name_input).text.toString())

        v.findViewById<View>(R.id.edit_contact_info_btn).performClick()
        v.findViewById<EditText>(R.id.email_input).setText("ann.lee@example.com")
        v.findViewById<EditText>(R.id.city_input).setText("Lexington")
        v.findViewById<View>(R.id.contact_info_save_btn).performClick()
        // The account is found by the new email, so the email and city must both have been saved
        // together.
        assertTrue(TestBackend.waitFor(10) { server.wageringAccountOf("ann.lee@example.com")?.getAsJsonObject("demographics")?.get("city")?.asString == "Lexington" })
        // The save button is hidden once the contact update succeeds.
        assertTrue(TestBackend.waitFor(5) { v.findViewById<View>(R.id.contact_info_save_btn).visibility == View.GONE })

        v.findViewById<View>(R.id.reset_password_btn).performClick()
        // The reset request must carry the email saved a moment earlier, not the one Ann logged in
        // with.
        assertTrue(TestBackend.waitFor(10) { server.passwordResetRequests.any { it["email"].asString == "ann.lee@example.com" } })
    }

    /** The form's own checks: a blank stable name, an invalid email, an empty city stop the save. */
    @Test
    fun formChecks() {
        val server = TestBackend.start()
        val main = TestApp.logIn(ann)
        TestBackend.waitFor(10) { UserController.instance.userWageringAccount != null }
        val v = open(main)
        v.findViewById<View>(R.id.rename_stable_btn).performClick()
        // A single space counts as blank, so whitespace alone fails the name check.
        v.findViewById<EditText>(R.id.stable_name_input).setText(" ")
        v.findViewById<SwitchCompat>(R.id.acceptChange).isChecked = true
        v.findViewById<View>(R.id.stable_name_save_btn).performClick()
        assertEquals("Stable name is required", v.findViewById<EditText>(R.id.stable_name_input).error)

        v.findViewById<View>(R.id.edit_contact_info_btn).performClick()
        // "ann@" has no domain part and fails the email check.
        v.findViewById<EditText>(R.id.email_input).setText("ann@")
        v.findViewById<View>(R.id.contact_info_save_btn).performClick()
        assertEquals("Valid email required", v.findViewById<EditText>(R.id.email_input).error)
        // The email is made valid again so that only the empty city fails next.
        v.findViewById<EditText>(R.id.email_input).setText("ann@example.com")
        v.findViewById<EditText>(R.id.city_input).setText("")
        v.findViewById<View>(R.id.contact_info_save_btn).performClick()
        assertEquals("City is required", v.findViewById<EditText>(R.id.city_input).error)
        // Two seconds pass before the server is read. The seeded name and city must remain, so
        // none of the three refused saves sent an update.
        TestBackend.waitFor(2) { false }
        assertEquals("Lee Stables", server.userJson(ann)!!.getAsJsonObject("profile")["stable_name"].asString)
        assertEquals("Louisville", server.wageringAccountOf(ann)!!.getAsJsonObject("demographics")["city"].asString)
    }

    /** A wagering account update that fails (here the server can't be reached) leaves the cached account as the server has it. */
    @Test
    fun failedWageringUpdateKeepsTheCachedAccount() {
        val server = TestBackend.start()
        val main = TestApp.logIn(ann)
        TestBackend.waitFor(10) { UserController.instance.userWageringAccount != null }
        open(main)
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<AccountSettingsDialogFragment>().first()
        // A copy of the logged-in user with only the city changed. A wrongly applied update would
        // therefore show as "Lexington" in the cache.
        val user = UserController.instance.loggedInUser!!.let { it.copy(location = it.location.copy(city = "Lexington")) }
        // Stopping the server before the call makes the request fail.
        server.stop()
        // The presenter is built on the open fragment and called directly, bypassing the form.
        AccountSetttingsPresenter(fragment).updateWageringAccount(user)
        TestBackend.settle()
        // "Louisville" is the seeded city, so the cache still holds the server's value.
        assertEquals("Louisville", UserController.instance.userWageringAccount!!.demographics!!.city)
    }
}
