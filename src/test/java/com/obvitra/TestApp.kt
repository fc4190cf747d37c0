package com.obvitra

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.obvitra.login.LoginActivity
import com.obvitra.user.UserController
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the app as a user does: the login screen, its buttons and fields. */
object TestApp {
    fun launchLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Login screen -> "log in" -> email and password -> "log in". */
    fun submitLogin(activity: LoginActivity, email: String, password: String) {
        activity.findViewById<Button>(R.id.login).performClick()
        // The first click brings up the email form; its fields may appear only after the looper
        // runs.
        TestBackend.waitFor { activity.findViewById<EditText>(R.id.loginEmail) != null }
        activity.findViewById<EditText>(R.id.loginEmail).setText(email)
        activity.findViewById<EditText>(R.id.password).setText(password)
        // Looked up again, so the click reaches whatever view holds R.id.login once the form
        // shows.
        activity.findViewById<Button>(R.id.login).performClick()
    }

    /** The next activity the app starts, waited for. */
    fun nextStarted(seconds: Int = 15): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        // nextStartedActivity takes the intent off Robolectric's queue, so each started activity
        // is returned once.
        TestBackend.waitFor(seconds) { next = app.nextStartedActivity; next != null }
        return next
    }

    /** Logs a seed user in through the login screen; returns the controller of the MainActivity that opens. */
    fun logInController(email: String = "ann@example.com", password: String = "Secret123!"): ActivityController<MainActivity> {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        submitLogin(login.get(), email, password)
        val home = nextStarted()
        assertTrue("login did not open home", home?.component?.className == MainActivity::class.java.name)
        // goToHome finished the login screen; a device would now stop it, which unregisters its subscriber.
        login.pause().stop().destroy()
        // Waits for the logged-in user's id before building MainActivity from the intent login
        // started.
        TestBackend.waitFor { UserController.instance.loggedInUser?.id != null }
        return Robolectric.buildActivity(MainActivity::class.java, home).setup()
    }

    fun logIn(email: String = "ann@example.com", password: String = "Secret123!"): MainActivity {
        val main = logInController(email, password).get()
        // The condition never holds: MainActivity's first requests always get the full three
        // seconds.
        TestBackend.waitFor(3) { false }
        return main
    }
}
