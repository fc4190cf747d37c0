package com.obvitra.wagering

import android.app.Dialog
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** Opens the wagering screens as the app's drawer does, for a seed user logged in through the login screen. */
object WageringTestSupport {
    fun open(email: String): WageringActivity {
        TestBackend.start()
        val main = TestApp.logIn(email)
        main.onNavigationItemSelected(main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_funding_accounts))
        val w = Robolectric.buildActivity(WageringActivity::class.java, TestApp.nextStarted()).setup().get()
        TestBackend.waitFor { w.cards.isNotEmpty() || w.findViewById<View>(R.id.wagering_setup_account)?.isShown == true }
        TestBackend.waitFor(1) { false }
        return w
    }

    inline fun <reified T : Fragment> WageringActivity.shown(): T? {
        supportFragmentManager.executePendingTransactions()
        return supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.isResumed }
    }

    fun View.click(id: Int) = findViewById<View>(id).performClick()
    fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun View.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    /** The newest dialog, once it shows. */
    fun dialog(): Dialog? {
        TestBackend.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }
}
