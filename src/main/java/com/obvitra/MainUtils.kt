/*
 * Routes navigation-drawer selections to the screens, dialogs, external links and Amplitude events
 * of the MainActivity passed in. It also shows CMS text or an error tip in a dialog. The class is
 * itself an AppCompatActivity, and its handler ends with this object's own onOptionsItemSelected
 * rather than the passed activity's. A single WebDialogFragment field is reused for every getCMS
 * call.
 */
package com.obvitra

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.amplitude.api.Amplitude
import com.kongzue.dialog.v2.TipDialog
import com.obvitra.cms.api.CmsUtils
import com.obvitra.common.AMPLITUDE_MENU_CONTACT_SUPPORT
import com.obvitra.common.AMPLITUDE_MENU_HOW_PAYMENTS_WORK
import com.obvitra.common.AMPLITUDE_MENU_HOW_TO_PLAY
import com.obvitra.common.AMPLITUDE_MENU_RULES_SCORING
import com.obvitra.common.GameSupportDialog
import com.obvitra.common.fragments.WebDialogFragment
import com.obvitra.settings.AccountSettingsDialogFragment
import com.obvitra.user.UserController

class MainUtils: AppCompatActivity() {

    val tosDialog = WebDialogFragment()

    /**
     * Logout returns true directly. Every other item, including ids that match no branch, returns
     * the result of the superclass onOptionsItemSelected called on this object.
     */
    fun sideBarItemSelectedHandler(activity: MainActivity, item: MenuItem): Boolean {
        // Handle navigation view item clicks here.

        when (item.itemId) {
            // TODO: How Scoring Works
            R.id.racing_form_title -> {
                // open this link in an external browser
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://promos.example/racing-form")))
            }
            R.id.nav_how_to_play -> {
                CmsUtils.showCMS("How To Play", activity, activity.applicationContext)
                Amplitude.getInstance().logEvent(AMPLITUDE_MENU_HOW_TO_PLAY)
            }
            R.id.nav_user_profile -> {
                activity.showUserProfile()
            }
            // How To Play, Rules and Scoring, and How Payments Work log an Amplitude event after
            // showing their CMS page; About logs none.
            R.id.nav_about_stable_duel -> {
                CmsUtils.showCMS("About", activity, activity.applicationContext)
            }
            R.id.nav_contact_support -> {
                // open support fragment
                activity.toggleMenuDrawer(true)
                // The drawer is toggled with true before the support dialog is shown.
                GameSupportDialog.newInstance().show(activity.supportFragmentManager, "GameSupport")
                Amplitude.getInstance().logEvent(AMPLITUDE_MENU_CONTACT_SUPPORT)
            }
            // Returning here skips the superclass call at the end.
            R.id.nav_logout -> {
                UserController.getInstance().logout()
                UserController.getInstance().goToLogin(activity)
                return true
            }
            // Add funds and funding accounts both open the same wagering activity.
            R.id.nav_add_funds -> {
                activity.launchWageringActivity()
            }

            R.id.nav_funding_accounts -> {
                activity.launchWageringActivity()
            }

            R.id.nav_credit -> {
                activity.launchCreditActivity()
            }
            R.id.nav_global_leaderboard -> {
                activity.showGlobalLeaderboard()
            }
            R.id.nav_rules_and_scoring -> {
                CmsUtils.showCMS("Rules and Scoring", activity, activity.applicationContext)
                Amplitude.getInstance().logEvent(AMPLITUDE_MENU_RULES_SCORING)
            }
            R.id.nav_account_settings -> {
                AccountSettingsDialogFragment.newInstance().show(activity.supportFragmentManager, null)
            }
            R.id.nav_how_payments_work -> {
                CmsUtils.showCMS("How Payments Work", activity, activity.applicationContext)
                Amplitude.getInstance().logEvent(AMPLITUDE_MENU_HOW_PAYMENTS_WORK)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * With hasContent true, this loads string resource resId through context and shows it in
     * tosDialog under title. resId and activity must be non-null or the !! operators throw
     * NullPointerException, while a null context passes null content to the dialog. With
     * hasContent false, it shows an "Unable to load" tip on activity instead.
     */
    fun getCMS(hasContent: Boolean = true,
                               title: String? = null,
                               resId: Int? = null,
                               url: String? = null,
                               activity: FragmentActivity?,
                               context: Context?) {
        if (hasContent === true) {
            var content: String? = if (context != null) context.getString(resId!!) else null

                tosDialog.showContent(activity!!.supportFragmentManager, title, content)
        }
        else {
            TipDialog.show(activity,"Unable to load", 1, 1)
        }
    }

}
