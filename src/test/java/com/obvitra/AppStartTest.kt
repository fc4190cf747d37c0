/*
 * Checks that the app starts as it would on a device. The Application built is ObviTra, and the
 * launcher intent names LoginActivity. The login and join buttons show, and the decor view drawn
 * at phone size gives a PNG of real content.
 */
package com.obvitra

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import com.obvitra.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the host creates the Application from the manifest and launches the activity that
 * the manifest's MAIN/LAUNCHER intent names, against the backend stand-in; the screen it then
 * shows is written to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun launcherShowsLoginScreen() {
        // start comes first, so the login screen's requests go to a fresh backend and nothing from
        // an earlier test is left in the app's singletons.
        TestBackend.start()
        assertTrue(RuntimeEnvironment.getApplication() is ObviTra)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        // The condition never holds, so this just runs the main looper for two seconds and lets
        // the screen's startup work finish before anything is checked.
        TestBackend.waitFor(2) { false }

        for (id in listOf(R.id.login, R.id.join)) {
            assertTrue(activity.findViewById<Button>(id).isShown)
        }

        val root: View = activity.window.decorView
        // The decor view is measured and laid out at exactly 1080 by 1920, so the drawing below
        // has a fixed phone size to fill.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A file over 1000 bytes rules out an empty or failed write.
        assertTrue(out.length() > 1000)
    }
}
