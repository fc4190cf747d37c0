/*
 * Tests login through the login screen against a fresh backend for each test. A good login shows
 * home with the user's name and stores a JWT, and that JWT logs the user in again on the next
 * launch. A wrong password or a malformed form is refused. A password reset request reaches the
 * server. Logging out clears the token and returns to login.
 */
package com.obvitra.login

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.obvitra.AppPreferences
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.user.UserController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 1, 2 and 26: log in (and again from stored tokens), reset a password, log out. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun start() {
        TestBackend.start()
    }

    @Test
    fun logInShowsHomeWithUserAndLogsInAgainFromStoredTokens() {
        val main = TestApp.logIn("ann@example.com")
        assertEquals("ann@example.com", UserController.getInstance().loggedInUser?.email)
        // This non-empty JWT is what the next launch uses to skip the form.
        assertTrue(AppPreferences.auth0JWT.isNotEmpty())
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The drawer header is filled after the user loads, so it is waited for rather than read
        // at once.
        assertTrue(TestBackend.waitFor { header.findViewById<TextView>(R.id.user_name_txt)?.text?.contains("Lee") == true })

        // next start: the stored tokens log the user in without the form
        TestApp.launchLogin()
        // The new LoginActivity starts MainActivity by itself, with no submitLogin call.
        assertEquals(MainActivity::class.java.name, TestApp.nextStarted()?.component?.className)
    }

    @Test
    fun wrongPasswordAndBadFormAreRefused() {
        val login = TestApp.launchLogin()
        TestApp.submitLogin(login, "ann@example.com", "wrong")
        assertTrue(TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "Wrong email or password." })
        // A one-second wait is used; a refused login must start no activity at all.
        assertNull(TestApp.nextStarted(1))

        TestApp.submitLogin(TestApp.launchLogin(), "not-an-email", "")
        // A malformed email and an empty password are refused without any request, so the toast,
        // with both messages joined by a newline, can be read straight away.
        assertEquals("Must input a valid email\nMust enter a password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resetPasswordReachesTheServer() {
        val login = TestApp.launchLogin()
        login.findViewById<Button>(R.id.login).performClick()
        TestBackend.waitFor { login.findViewById<Button>(R.id.forgot_password_btn) != null }
        login.findViewById<Button>(R.id.forgot_password_btn).performClick()
        TestBackend.waitFor { login.findViewById<EditText>(R.id.email) != null }
        val reset = login.findViewById<Button>(R.id.reset_password)
        login.findViewById<EditText>(R.id.email).setText("ann@")
        // An address with nothing after the @ keeps the reset button disabled.
        assertFalse(reset.isEnabled)
        login.findViewById<EditText>(R.id.email).setText("ann@example.com")
        reset.performClick()
        assertTrue(TestBackend.waitFor { TestBackend.server.passwordResetRequests.size == 1 })
        assertEquals("ann@example.com", TestBackend.server.passwordResetRequests[0].get("email").asString)
        assertTrue(TestBackend.waitFor { login.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Password Reset Email Sent" })
    }

    @Test
    fun logOutClearsTokensAndShowsLogin() {
        val main = TestApp.logIn("ann@example.com")
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        // Logout clears the stored JWT to an empty string and drops the logged-in user straight
        // away, before the next activity is checked.
        assertEquals("", AppPreferences.auth0JWT)
        assertNull(UserController.getInstance().loggedInUser)
        assertEquals(LoginActivity::class.java.name, TestApp.nextStarted()?.component?.className)
    }
}
