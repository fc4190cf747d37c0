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
        // Selecting the drawer item starts WageringActivity; nextStarted() hands over that started
        // intent, so the activity is built as the app would launch it.
        main.onNavigationItemSelected(main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_funding_accounts))
        val w = Robolectric.buildActivity(WageringActivity::class.java, TestApp.nextStarted()).setup().get()
        // The activity is ready once cards load, or once the setup view shows for a user with no
        // account, so both seed users can open it.
        TestBackend.waitFor { w.cards.isNotEmpty() || w.findViewById<View>(R.id.wagering_setup_account)?.isShown == true }
        TestBackend.waitFor(1) { false }
        return w
    }

    /** The home screen's view, once its balance has loaded and its buttons are wired. */
    fun home(w: WageringActivity): View {
        // The click listener on add_funds_btn marks the buttons as wired; clicking before it is
        // set would do nothing.
        TestBackend.waitFor { w.shown<WageringMainFragment>()?.view?.findViewById<View>(R.id.add_funds_btn)?.hasOnClickListeners() == true }
        return w.shown<WageringMainFragment>()!!.requireView()
    }

    /** Whether some view of the activity's window shows this text (e.g. a Snackbar). */
    fun shows(w: WageringActivity, text: String): Boolean {
        fun find(v: View): Boolean = (v is android.widget.TextView && v.text.toString() == text) ||
            (v is android.view.ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
        // The whole window is searched because a Snackbar is not inside any fragment's view.
        return TestBackend.waitFor(3) { find(w.window.decorView) }
    }

    inline fun <reified T : Fragment> WageringActivity.shown(): T? {
        // Running pending transactions first makes a fragment committed just before this call
        // visible here.
        supportFragmentManager.executePendingTransactions()
        // Only a resumed fragment counts, and the last one is taken, so a screen left under the
        // current one is not returned.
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
