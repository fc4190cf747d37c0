/*
 * Checks the How To Play page. The button fetches its CMS page and shows it in a WebDialogFragment
 * tagged WebViewDialog, and that page keeps its title and HTML when the activity is recreated. A
 * title the CMS lacks shows an error dialog instead. shownAlerts lists the AlertDialogs still
 * showing, which is how the tests see that no wait dialog stays open.
 */
package com.obvitra.home

import com.obvitra.TestApp
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.cms.api.CmsUtils
import com.obvitra.common.fragments.WebDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InfoPagesTest {
    private fun shownAlerts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }

    @Test
    fun howToPlayOpensTheCmsPageAndCloseClosesIt() {
        TestBackend.start()
        val main = TestApp.logInController().get()
        main.findViewById<Button>(R.id.howToPlayButton).performClick()
        var page: WebDialogFragment? = null
        // The fragment is found before its view exists, so the wait goes on until the view has
        // been created.
        assertTrue(TestBackend.waitFor { page = main.supportFragmentManager.findFragmentByTag("WebViewDialog") as WebDialogFragment?; page?.view != null })
        val view = page!!.requireView()
        assertEquals("How To Play", view.findViewById<TextView>(R.id.title).text.toString())
        // The HTML is read back from the WebView's shadow, as the data last passed to
        // loadDataWithBaseURL.
        val html = shadowOf(view.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<h2>How To Play</h2><p>Pick runners"))
        assertTrue("no wait dialog is left", shownAlerts().isEmpty())

        view.findViewById<Button>(R.id.close).performClick()
        assertTrue(TestBackend.waitFor(2) { main.supportFragmentManager.findFragmentByTag("WebViewDialog") == null })
    }

    @Test
    fun theOpenPageKeepsItsTitleAndTextWhenTheScreenIsRebuilt() {
        TestBackend.start()
        val home = TestApp.logInController()
        home.get().findViewById<Button>(R.id.howToPlayButton).performClick()
        val page = { home.get().supportFragmentManager.findFragmentByTag("WebViewDialog")?.view }
        assertTrue(TestBackend.waitFor { page() != null })
        // recreate destroys and rebuilds the activity; the fragment manager restores the dialog,
        // and its title and HTML must come back with it.
        home.recreate()
        assertTrue(TestBackend.waitFor { page() != null })
        assertEquals("How To Play", page()!!.findViewById<TextView>(R.id.title).text.toString())
        val html = shadowOf(page()!!.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("<h2>How To Play</h2>"))
    }

    @Test
    fun aTitleTheCmsLacksShowsAnErrorAndNoWaitDialog() {
        TestBackend.start()
        val main = TestApp.logInController().get()
        // This is called directly with a title the seeded CMS has no page for, passing main for
        // both of the last two arguments.
        CmsUtils.showCMS("No Such Page", main, main)
        assertTrue(TestBackend.waitFor { shownAlerts().any { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Unable to load" } })
        // Exactly one alert is showing, the error, so no wait dialog was left behind.
        assertEquals("only the error is showing", 1, shownAlerts().size)
        assertNull(main.supportFragmentManager.findFragmentByTag("WebViewDialog"))
    }
}
