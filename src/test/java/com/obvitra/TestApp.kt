package com.obvitra

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.obvitra.login.LoginActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the app as a user does: the login screen, its buttons and fields. */
object TestApp {
    fun launchLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Login screen -> "log in" -> email and password -> "log in". */
    fun submitLogin(activity: LoginActivity, email: String, password: String) {
        activity.findViewById<Button>(R.id.login).performClick()
        TestBackend.waitFor { activity.findViewById<EditText>(R.id.loginEmail) != null }
        activity.findViewById<EditText>(R.id.loginEmail).setText(email)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.login).performClick()
    }

    /** The next activity the app starts, waited for. */
    fun nextStarted(seconds: Int = 15): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        TestBackend.waitFor(seconds) { next = app.nextStartedActivity; next != null }
        return next
    }

    /** Logs a seed user in through the login screen and returns the MainActivity that opens. */
    fun logIn(email: String = "ann@example.com", password: String = "Secret123!"): MainActivity {
        submitLogin(launchLogin(), email, password)
        val home = nextStarted()
        assertTrue("login did not open home", home?.component?.className == MainActivity::class.java.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        TestBackend.waitFor(3) { false }
        return main
    }
}
