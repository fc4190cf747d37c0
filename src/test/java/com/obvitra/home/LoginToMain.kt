package com.obvitra.home

import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.MainActivity
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.login.LoginActivity
import com.obvitra.user.UserController
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Logs a seed user in through the login screen; returns the started MainActivity's controller. */
fun loginToMain(email: String = "ann@example.com"): ActivityController<MainActivity> {
    // A wait dialog an earlier test left open belongs to a window that test's environment tore down.
    WaitDialog::class.java.getDeclaredField("dialog").apply { isAccessible = true }.set(WaitDialog, null)
    val loginController = Robolectric.buildActivity(LoginActivity::class.java).setup()
    TestApp.submitLogin(loginController.get(), email, "Secret123!")
    val next = TestApp.nextStarted()
    assertNotNull("login did not open the home screen", next)
    // goToHome finished the login screen; a device would now stop it, which unregisters its subscriber.
    loginController.pause().stop().destroy()
    TestBackend.waitFor { UserController.instance.loggedInUser?.id != null }
    return Robolectric.buildActivity(MainActivity::class.java, next).setup()
}
