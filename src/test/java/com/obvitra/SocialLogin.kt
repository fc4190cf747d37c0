package com.obvitra

import android.widget.Button
import android.widget.EditText
import com.obvitra.login.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Temporary: logs a seed user in through the login screen and returns the started MainActivity. */
object SocialLogin {
    fun login(email: String): MainActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestBackend.waitFor(2) { login.findViewById<Button>(R.id.login) != null }
        login.findViewById<Button>(R.id.login).performClick()
        TestBackend.waitFor(3) { login.findViewById<EditText>(R.id.loginEmail) != null }
        login.findViewById<EditText>(R.id.loginEmail).setText(email)
        login.findViewById<EditText>(R.id.password).setText("Secret123!")
        login.findViewById<Button>(R.id.login).performClick()
        var next: android.content.Intent? = null
        check(TestBackend.waitFor(15) { shadowOf(login).peekNextStartedActivity()?.also { next = it } != null }) { "no activity after login" }
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }
}
