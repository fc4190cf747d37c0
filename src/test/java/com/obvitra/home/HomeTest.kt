/*
 * Drives the logged-in main screen under Robolectric: each test starts a fresh test backend with
 * TestBackend.start, logs in through TestApp, then works the tabs, pager, drawer and lobby buttons
 * and checks the screens, activities and dialogs they lead to against the state the server
 * reports. Start must come before logging in, since it clears the app's singletons and sets the
 * backend URL that the login uses. Answers arrive off the main thread, so checks poll with
 * TestBackend.waitFor, which also runs the main looper. TestBackend.held and rxErrors let a test
 * delay answers until a screen is left and collect the errors that reached RxJavaPlugins.
 */
package com.obvitra.home

import com.obvitra.TestApp
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.obvitra.AppPreferences
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.TestBackend
import com.obvitra.common.GameSupportDialog
import com.obvitra.common.fragments.WebDialogFragment
import com.obvitra.credit.CreditActivity
import com.obvitra.settings.AccountSettingsDialogFragment
import com.obvitra.wagering.WageringActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Reads a text view in the navigation drawer's first header view; before the account answers
     * arrive the header holds its initial text, which is why the balance check first waits for a
     * change.
     */
    private fun header(main: MainActivity, id: Int) =
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(id).text.toString()

    /** Lets the drawer's slide run to its end: its drag helper moves on computeScroll, which no headless frame draws. */
    private fun settle(main: MainActivity) {
        // Each round moves the paused main looper's clock on by 500 ms so posted animation steps
        // run, then calls computeScroll once by hand; two rounds are used, and the final idle runs
        // whatever the last step posted, such as drawer listeners.
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); main.findViewById<DrawerLayout>(R.id.drawer_layout).computeScroll() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the START-side drawer is checked.
     */
    private fun drawerOpen(main: MainActivity) = main.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)

    /**
     * ShadowDialog keeps every dialog shown during the test, dismissed ones included, so only
     * dialogs still showing count; the last of them is taken, and null means no alert is open.
     */
    private fun openAlert() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }

    /** The page the CMS served for a title shows in a WebDialogFragment; closes it again. */
    private fun closeCmsPage(main: MainActivity, title: String) {
        // Assigned inside the polling lambda so the fragment found on the successful poll is kept
        // after waitFor returns.
        var page: WebDialogFragment? = null
        // Succeeds only once the fragment exists and its view is created; the title is the failure
        // message, naming which page never opened.
        assertTrue(title, TestBackend.waitFor { page = main.supportFragmentManager.findFragmentByTag("WebViewDialog") as WebDialogFragment?; page?.view != null })
        assertEquals(title, page!!.requireView().findViewById<TextView>(R.id.title).text.toString())
        // After the close click the result of the 2 s wait is not checked; waiting lets the
        // removal commit so that the next call finds the next page and not this one.
        page!!.requireView().findViewById<Button>(R.id.close).performClick()
        TestBackend.waitFor(2) { main.supportFragmentManager.findFragmentByTag("WebViewDialog") == null }
    }

    /**
     * Checks tab icons, swiping and tab clicks, the drawer header against the server's account
     * data, the notification bubble, the lobby announcement and that no version alert appears.
     */
    @Test
    fun homeShowsTabsDrawerHeaderBubbleAndAnnouncement() {
        // The returned server is kept to read the seeded user's account, balance and
        // notifications.
        val server = TestBackend.start()
        val main = TestApp.logInController().get()
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(3, tabs.tabCount)
        // Every one of the three tabs must carry a custom view whose icon has a drawable.
        for (i in 0..2) assertNotNull(tabs.getTabAt(i)!!.customView!!.findViewById<ImageView>(R.id.icon).drawable)
        assertEquals(MainActivity.PAGE_LOBBY, pager.currentItem)

        // A fake drag leftward by 80% of the pager's width goes to the next page; the pager
        // finishes its settle later, so the page is polled.
        pager.beginFakeDrag(); pager.fakeDragBy(-pager.width * 0.8f); pager.endFakeDrag()
        assertTrue(TestBackend.waitFor(2) { pager.currentItem == MainActivity.PAGE_TRACKS })
        // The tab strip follows the pager's page.
        assertEquals(MainActivity.PAGE_TRACKS, tabs.selectedTabPosition)
        // A tab click moves the pager at once, so this is checked without waiting.
        tabs.getTabAt(MainActivity.PAGE_MY_STABLES)!!.view.performClick()
        assertEquals(MainActivity.PAGE_MY_STABLES, pager.currentItem)
        // Back on the lobby, so the drawer button and lobby views below are on the page shown.
        tabs.getTabAt(MainActivity.PAGE_LOBBY)!!.view.performClick()

        main.findViewById<Button>(R.id.drawer_button).performClick()
        settle(main)
        assertTrue(drawerOpen(main))
        // Read before the header is checked; the header starts at "$0" and only changes once the
        // account answer is handled, so that change is what is awaited.
        val account = server.wageringAccountOf("ann@example.com")!!
        assertTrue(TestBackend.waitFor { header(main, R.id.wagering_available_balance) != "\$0" })
        assertEquals("Ann Lee", header(main, R.id.user_name_txt))
        // The points are the user's stable_points from the server's user JSON, shown as a plain
        // integer.
        assertEquals(server.userJson("ann@example.com")!!.getAsJsonObject("user").get("stable_points").asInt.toString(), header(main, R.id.leaderboard_points))
        // Both balances use two decimals, e.g. a balance of 12.5 must show as "$12.50".
        assertEquals(String.format("$%.2f", server.balanceOf("ann@example.com")), header(main, R.id.wagering_available_balance))
        assertEquals(String.format("$%.2f", account.get("gameCreditsTotal").asDouble), header(main, R.id.wagering_credit_balance))

        assertTrue(TestBackend.waitFor { main.findViewById<View>(R.id.notification_bubble_container).isShown })
        // The bubble shows the number of notifications the server holds for the user.
        assertEquals(server.notificationsOf("ann@example.com").size.toString(), main.findViewById<TextView>(R.id.num_notifications_bubble).text.toString())
        val announcement = main.findViewById<TextView>(R.id.lobby_announcement)
        assertTrue(TestBackend.waitFor { announcement.isShown })
        assertEquals("Churchill Live is running now - check the leaderboard!", announcement.text.toString())
        // The seeded version requirement must not trigger an update alert.
        assertNull("version check stays quiet when the app is up to date", openAlert())
    }

    /** The app comes back and Tracks, then My Stables, are opened before the lobby announcement is answered: no crash. */
    @Test
    fun announcementAnsweredAfterTheLobbyWasLeft() {
        // Checks that answers arriving after the lobby was left reach no view and raise no error.
        TestBackend.start()
        val controller = TestApp.logInController()
        // Lets the login's own requests finish first, so that only the requests of the resume
        // below are held.
        TestBackend.settle()
        val errors = TestBackend.rxErrors {
            // While held, the server answers nothing: the resume sends its requests, including the
            // announcement's, and both tab clicks leave the lobby before any answer arrives.
            TestBackend.held {
                controller.pause().stop().restart().resume()
                val tabs = controller.get().findViewById<TabLayout>(R.id.tab_layout)
                for (page in listOf(MainActivity.PAGE_TRACKS, MainActivity.PAGE_MY_STABLES)) tabs.getTabAt(page)!!.view.performClick()
            }
            // Always runs the full 2 s of looper, so the answers released when held returns arrive
            // and are handled inside rxErrors.
            TestBackend.waitFor(2) { false }
        }
        // Compared with an empty list so that a failure prints the errors caught.
        assertEquals(emptyList<Throwable>(), errors)
        controller.get().findViewById<TabLayout>(R.id.tab_layout).getTabAt(MainActivity.PAGE_LOBBY)!!.view.performClick()
        // The lobby, shown again, still gets and shows its announcement.
        assertTrue(TestBackend.waitFor { controller.get().findViewById<TextView>(R.id.lobby_announcement)?.isShown == true })
    }

    /**
     * Each drawer item must start its activity, open its URL, show its fragment or dialog, or open
     * its CMS page.
     */
    @Test
    fun drawerItemsDoWhatTheHandlerSays() {
        TestBackend.start()
        val main = TestApp.logInController().get()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        val fm = main.supportFragmentManager
        val app = shadowOf(main.application)
        // Drops the activities started during login, so nextStartedActivity returns only those the
        // menu items start.
        app.clearNextStartedActivities()

        // For each item the drawer is opened first, the item must start the named activity, and
        // the drawer must be closed once its slide ends.
        for ((item, activity) in listOf(R.id.nav_add_funds to WageringActivity::class, R.id.nav_funding_accounts to WageringActivity::class, R.id.nav_credit to CreditActivity::class)) {
            main.findViewById<Button>(R.id.drawer_button).performClick()
            settle(main)
            assertTrue(drawerOpen(main))
            menu.performIdentifierAction(item, 0)
            // nextStartedActivity removes the intent it returns, so each pass sees only its own
            // start.
            assertEquals(activity.java.name, app.nextStartedActivity.component!!.className)
            settle(main)
            assertFalse(drawerOpen(main))
        }
        menu.performIdentifierAction(R.id.racing_form_title, 0)
        // The racing form item starts no app activity: it sends an ACTION_VIEW intent with that
        // URL.
        app.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://promos.example/racing-form", it.dataString) }

        menu.performIdentifierAction(R.id.nav_user_profile, 0)
        assertTrue(TestBackend.waitFor { fm.findFragmentByTag(MainActivity.USER_PROFILE_TAG)?.isVisible == true })
        menu.performIdentifierAction(R.id.nav_global_leaderboard, 0)
        assertTrue(TestBackend.waitFor { fm.findFragmentByTag(MainActivity.GLOBAL_LEADERBOARD_TAG)?.isVisible == true })
        // Showing the leaderboard removes the profile fragment from the manager.
        assertNull("the leaderboard replaces the profile", fm.findFragmentByTag(MainActivity.USER_PROFILE_TAG))

        menu.performIdentifierAction(R.id.nav_account_settings, 0)
        assertTrue(TestBackend.waitFor { fm.fragments.any { it is AccountSettingsDialogFragment } })
        (fm.fragments.first { it is AccountSettingsDialogFragment } as DialogFragment).dismiss()
        menu.performIdentifierAction(R.id.nav_contact_support, 0)
        assertTrue(TestBackend.waitFor { fm.findFragmentByTag("GameSupport") is GameSupportDialog })
        (fm.findFragmentByTag("GameSupport") as DialogFragment).dismiss()

        // Each of these items opens a CMS page whose title must match; closeCmsPage also closes it
        // before the next item.
        for ((item, title) in listOf(R.id.nav_how_to_play to "How To Play", R.id.nav_rules_and_scoring to "Rules and Scoring",
                R.id.nav_how_payments_work to "How Payments Work", R.id.nav_about_stable_duel to "About")) {
            menu.performIdentifierAction(item, 0)
            closeCmsPage(main, title)
        }
    }

    /**
     * Each lobby button must open the CMS page, dialog, fragment or page that it is for.
     */
    @Test
    fun lobbyButtonsOpenWhatTheyName() {
        TestBackend.start()
        val main = TestApp.logInController().get()
        val fm = main.supportFragmentManager
        fun click(id: Int) = main.findViewById<View>(id).performClick()

        // Five buttons, each paired with the title its CMS page must show.
        for ((button, title) in listOf(R.id.howToPlayButton to "How To Play", R.id.rulesButton to "Rules and Scoring",
                R.id.aboutButton to "About", R.id.termsButton to "Terms Of Service", R.id.privacyButton to "Privacy Policy")) {
            click(button)
            closeCmsPage(main, title)
        }
        click(R.id.gameSupportButton)
        assertTrue(TestBackend.waitFor { fm.findFragmentByTag("GameSupport") is GameSupportDialog })
        (fm.findFragmentByTag("GameSupport") as DialogFragment).dismiss()

        click(R.id.my_profile_button)
        assertTrue(TestBackend.waitFor { fm.findFragmentByTag(MainActivity.USER_PROFILE_TAG)?.isVisible == true })
        click(R.id.annual_leaderboard_button)
        assertTrue(TestBackend.waitFor { fm.findFragmentByTag(MainActivity.GLOBAL_LEADERBOARD_TAG)?.isVisible == true })
        click(R.id.fab)
        // The floating button switches the pager to Tracks at once.
        assertEquals(MainActivity.PAGE_TRACKS, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
    }

    /**
     * Runs three resumes against changed version requirements: a required update, an optional one,
     * and the same optional one after Later was pressed.
     */
    @Test
    fun versionCheckAsksOnlyWhenTheStandInWantsANewerVersion() {
        val server = TestBackend.start()
        val controller = TestApp.logInController()

        // With these values the app must show the required-update message without a Later button.
        server.setVersionRequirement(latest = "3", required = "2")
        // A pause and resume makes the app run its version check again against the new
        // requirement.
        controller.pause().resume()
        assertTrue(TestBackend.waitFor { openAlert() != null })
        openAlert()!!.let {
            assertEquals("A new version of the app is required to continue.", it.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertFalse("a required update has no Later", it.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
            it.dismiss()
        }

        // With these values only an optional update is offered, so Later is shown and pressed.
        server.setVersionRequirement(latest = "2", required = "1")
        controller.pause().resume()
        assertTrue(TestBackend.waitFor { openAlert() != null })
        openAlert()!!.let {
            assertEquals("A new version of the app is available.", it.findViewById<TextView>(android.R.id.message)!!.text.toString())
            it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        }
        // Pressing Later stores the latest version, 2, as the last dismissed one.
        assertTrue(TestBackend.waitFor(2) { AppPreferences.lastVersionUpdateDismissed == 2 })
        controller.pause().resume()
        // Always runs the full 2 s, giving the check time to answer before the assertion that no
        // alert opened.
        TestBackend.waitFor(2) { false }
        assertNull("Later is remembered for that version", openAlert())
    }
}
