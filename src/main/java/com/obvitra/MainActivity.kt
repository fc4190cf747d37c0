/*
 * Hosts the app's main screen: a three-page ViewPager with icon tabs, a navigation drawer whose
 * header shows user and wagering data, and overlay fragments for the profile and global
 * leaderboard. onCreate builds the pager, tabs, drawer and analytics. onStart registers EventBus
 * subscribers and then posts refresh requests, and onStop unregisters them and calls
 * invalidateCache on the repositories. Subscribers and the presenter call back into the public
 * update methods to refresh the drawer header, the notification bubble and the stables data. Page
 * changes go through goToPage, which clears overlay fragments, moves the pager and logs Amplitude
 * navigation events.
 */
package com.obvitra

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.amplitude.api.Amplitude
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.obvitra.api.subscribers.ApiActivitySubscriber
import com.obvitra.common.AMPLITUDE_APP_OPENED
import com.obvitra.common.AMPLITUDE_LOBBY_ANNUAL_LEADERBOARD
import com.obvitra.common.AMPLITUDE_LOBBY_MY_PROFILE
import com.obvitra.common.AMPLITUDE_NAV_LOBBY
import com.obvitra.common.AMPLITUDE_NAV_MY_STABLES
import com.obvitra.common.AMPLITUDE_NAV_TRACKS
import com.obvitra.common.AMPLITUDE_OPENED_MENU
import com.obvitra.common.ActivityUtils
import com.obvitra.credit.CreditActivity
import com.obvitra.games.data.GamesRepository
import com.obvitra.globalleaderboard.GlobalLeaderboardFragment
import com.obvitra.notifications.NotificationsFragment
import com.obvitra.racecards.data.source.RacecardRepository
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.event.UserStablesUpdatedEvent
import com.obvitra.user.UserController
import com.obvitra.user.UserProfileFragment
import com.obvitra.user.data.models.User
import com.obvitra.wagering.WageringActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, GoToPageListener {

    /**
     * Null between onStop and the next onStart, so onStart builds a new subscriber each time the
     * activity becomes visible again.
     */
    private var apiActivitySubscriber: ApiActivitySubscriber? = null

    /**
     * Set by ActivityUtils.initVideoBg in onResume and on every page selection; onResume resumes
     * it if it already exists instead of creating another.
     */
    private var videoBg: VideoView? = null
    /**
     * Indexed by page position: first is the tab icon resource, and second and third are passed to
     * initVideoBg for that page. It needs at least as many entries as the tab layout has tabs.
     */
    private val tabResources = VideoUtils.getMainVideoBackground()
    /**
     * The same instance is registered in onStart and unregistered in onStop for the activity's
     * whole lifetime.
     */
    private var mainSubscriber = MainSubscriber(this)

    /**
     * Starting page index, overridden by the launching intent's cur_page extra in onCreate and
     * used by onResume to choose the first video background.
     */
    private var curPage = PAGE_LOBBY

    /**
     * Used by onResume to fetch notifications on every resume.
     */
    val presenter: MainActivityPresenter = MainActivityPresenter(this)

    companion object {
        // These values are ViewPager positions and also indices into tabResources.
        const val PAGE_LOBBY = 0
        const val PAGE_TRACKS = 1
        const val PAGE_MY_STABLES = 2
        const val CUR_PAGE_KEY = "cur_page"
        const val USER_PROFILE_TAG = "user_profile"
        const val GLOBAL_LEADERBOARD_TAG = "global_leaderboard"
    }


    override fun attachBaseContext(newBase: Context?) {
        // Copy the base configuration and pin the font scale so system font size does not affect the layout
        val overrideConfiguration = Configuration(newBase?.resources?.configuration)
        // Called before super.attachBaseContext, while no resources have been created, because an
        // override configuration can no longer be applied once they exist.
        overrideConfiguration.fontScale = 1f
        applyOverrideConfiguration(overrideConfiguration);

        super.attachBaseContext(newBase);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById(R.id.toolbar))

        // Instantiate a ViewPager and a PagerAdapter.
        val adapter = MainPagingAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.view_pager)!!.adapter = adapter
        // -1 means the extra is absent. Only non-negative values replace curPage, so an intent
        // with cur_page = 2 opens on the My Stables page.
        val tempCurPage = intent.getIntExtra(CUR_PAGE_KEY, -1)

        if (tempCurPage >= 0) {
            curPage = tempCurPage
        }
        findViewById<ViewPager>(R.id.view_pager)?.setCurrentItem(curPage)

        findViewById<ViewPager>(R.id.view_pager)?.addOnPageChangeListener(MainPageChangeListener(this))

        // This is to prevent lazy loading of the 2 adjacent pages
        findViewById<ViewPager>(R.id.view_pager)?.offscreenPageLimit = 1;

        // Creates one tab per adapter page, which the loop below then decorates.
        findViewById<TabLayout>(R.id.tab_layout)?.setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))

        val iconLen: Int = findViewById<TabLayout>(R.id.tab_layout)!!.tabCount

        // Replaces each tab with a custom view whose icon is taken from tabResources[i].first, so
        // tab i uses the icon at index i.
        for (i in 0..iconLen - 1) {

            val view: View = layoutInflater.inflate(R.layout.sd_tab_item, null)
            val resId: Int = tabResources[i].first

            view.findViewById<ImageView>(R.id.icon).setImageResource(resId)

            findViewById<TabLayout>(R.id.tab_layout)?.getTabAt(i)?.customView = view
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this, drawer, findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout)?.addDrawerListener(toggle)
        // Aligns the drawer indicator with the drawer's current open or closed state.
        toggle.syncState()
        findViewById<Button>(R.id.drawer_button)?.setOnClickListener({ toggleMenuDrawer() })


        findViewById<NavigationView>(R.id.nav_view)?.setNavigationItemSelectedListener(this)

        val loggedInUser = UserController.getInstance().loggedInUser

        // With no logged-in user the header keeps its layout defaults; a null stablePoints value
        // shows as "0".
        if (loggedInUser != null) {
            findViewById<NavigationView>(R.id.nav_view)?.getHeaderView(0)?.findViewById<TextView>(R.id.user_name_txt)?.text = loggedInUser.fullName


            findViewById<NavigationView>(R.id.nav_view)?.getHeaderView(0)?.findViewById<TextView>(R.id.leaderboard_points)?.text = (loggedInUser.stablePoints?.toString() ?: "0")

        }

        findViewById<NavigationView>(R.id.nav_view)?.getHeaderView(0)?.findViewById<TextView>(R.id.wagering_btn)?.setOnClickListener({
            launchWageringActivity()
        })

        findViewById<Button>(R.id.menu_notifications)?.setOnClickListener { showNotifications() }

        // Starts the Analytics and Crashes services on every onCreate, using the application
        // rather than the activity.
        AppCenter.start(getApplication(), "YOUR_APPCENTER_APP_SECRET",
                Analytics::class.java, Crashes::class.java)

        Amplitude.getInstance().logEvent(AMPLITUDE_APP_OPENED)

        // Records the device's Android release as an Amplitude user property on each launch.
        Amplitude.getInstance().setUserProperties(JSONObject().put("Android_Version", Build.VERSION.RELEASE))

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }


    /**
     * The persistable overload uses !!, so it throws if the layout has no view_pager.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putInt(CUR_PAGE_KEY, findViewById<ViewPager>(R.id.view_pager)!!.currentItem)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    /**
     * The persistable variant; a missing bundle resets curPage to page 0.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        if (savedInstanceState != null) {
            super.onRestoreInstanceState(savedInstanceState)
        }
        curPage = savedInstanceState?.getInt(CUR_PAGE_KEY) ?: 0
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_main_drawer, menu)
        // Logged each time the system builds the options menu, not on each item tap.
        Amplitude.getInstance().logEvent(AMPLITUDE_OPENED_MENU)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return MainUtils().sideBarItemSelectedHandler(this, item)
    }


    /**
     * Drawer items and action bar items share the same handler,
     * MainUtils.sideBarItemSelectedHandler.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }

    /**
     * Both subscribers are registered before the two events are posted, so they can receive the
     * refresh requests made here.
     */
    override fun onStart() {
        super.onStart()
        if (apiActivitySubscriber != null) {
            EventBus.getDefault().register(apiActivitySubscriber);
        } else {
            apiActivitySubscriber = ApiActivitySubscriber(this)
            EventBus.getDefault().register(apiActivitySubscriber);
        }
        EventBus.getDefault().register(mainSubscriber)
        EventBus.getDefault().post(UpdateUsersStables())
        EventBus.getDefault().post(FetchUserWageringAccount())

    }

    override fun onResume() {
        super.onResume()
        // Version check, video background and notification fetch all run on every resume, not only
        // the first one.
        ActivityUtils.doVersionCheck(this)

        if ((videoBg != null)) {
            videoBg!!.resume()
        } else {
            // The first resume builds the background for curPage, so a cur_page extra also selects
            // the matching video.
            videoBg = ActivityUtils.initVideoBg(this, tabResources[curPage].second, tabResources[curPage].third)
        }

        presenter.fetchUserNotifications(false, { })
    }


    override fun onPause() {
        super.onPause()
    }

    /**
     * Unregisters both subscribers so no events reach a stopped activity, then clears the
     * repository caches.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(apiActivitySubscriber)
        apiActivitySubscriber = null
        EventBus.getDefault().unregister(mainSubscriber)

        invalidateRepositoriesCaches()
    }

    /**
     * Falls back to page 0 when there is no view_pager to read.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(CUR_PAGE_KEY, findViewById<ViewPager>(R.id.view_pager)?.currentItem ?: 0)
        super.onSaveInstanceState(outState)
    }


    /**
     * Pops any overlay fragments first, so switching pages always returns to the plain pager
     * content.
     */
    override fun onGoToPage(page: Int) {
        hideAllMenuItemFragments()
        goToPage(page)
    }

    /**
     * With forceClose set the drawer is always closed; otherwise it toggles the start-edge drawer
     * between open and closed.
     */
    fun toggleMenuDrawer(forceClose: Boolean = false) {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)!!

        if (forceClose || drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else
            drawerLayout.openDrawer(GravityCompat.START)

    }


    /**
     * Calls invalidateCache on the games, racecard and stables repositories, each reached through
     * its instance.
     */
    private fun invalidateRepositoriesCaches() {
        GamesRepository.instance.invalidateCache()
        RacecardRepository.instance.invalidateCache()
        StablesRepository.instance.invalidateCache()
    }


    /**
     * Does nothing if a notifications dialog with this tag is already showing, so repeated taps do
     * not stack copies.
     */
    private fun showNotifications() {
        val dialogTag = "notifications_dialog"

        if (isFragmentVisible(dialogTag)) {
            return
        }

        val f = NotificationsFragment.newInstance()
        f.show(supportFragmentManager, dialogTag)

    }

    /**
     * Closes the drawer before leaving, so it is already shut when the user returns.
     */
    fun launchWageringActivity() {
        toggleMenuDrawer(true)
        val intent = Intent(this, WageringActivity::class.java)
        startActivity(intent)
    }


    fun launchCreditActivity() {
        toggleMenuDrawer(true)
        val intent = Intent(this, CreditActivity::class.java)
        startActivity(intent)
    }


    /**
     * hideOthers true pops any open overlay fragment before showing the leaderboard.
     */
    fun showGlobalLeaderboard(hideOthers: Boolean = true) {
        Amplitude.getInstance().logEvent(AMPLITUDE_LOBBY_ANNUAL_LEADERBOARD)

        showMenuItemFragment(GlobalLeaderboardFragment.newInstance(), GLOBAL_LEADERBOARD_TAG, hideOthers)
    }

    fun showUserProfile(hideOthers: Boolean = true) {
        Amplitude.getInstance().logEvent(AMPLITUDE_LOBBY_MY_PROFILE)

        showMenuItemFragment(UserProfileFragment.newInstance(), USER_PROFILE_TAG, hideOthers)
    }

    /**
     * If the fragment for this tag is already visible, only the drawer is closed. Otherwise other
     * overlays are cleared when hideOthers is set, and the new fragment is loaded.
     */
    private fun showMenuItemFragment(f: Fragment, tag: String, hideOthers: Boolean = true) {

        if (isFragmentVisible(tag)) {
            toggleMenuDrawer(true)
            return
        }
        if (hideOthers) {
            hideAllMenuItemFragments()
        }
        loadMenuItemFragment(f, tag)
    }

    /**
     * Each popBackStackImmediate call pops one entry synchronously. The loop runs
     * backStackEntryCount + 1 times, and once the stack is empty further calls pop nothing.
     */
    private fun hideAllMenuItemFragments() {
        for (i in 0..supportFragmentManager.backStackEntryCount) {
            supportFragmentManager.popBackStackImmediate()
        }

    }

    /**
     * Replaces the contents of toolbar_fragment_container and adds the change to the back stack,
     * so Back or hideAllMenuItemFragments can remove it. The four animations are enter, exit, pop
     * enter and pop exit, in that order.
     */
    private fun loadMenuItemFragment(f: Fragment?, tag: String) {
        toggleMenuDrawer(true)

        if (f != null) {
            if (!isFragmentVisible(tag)) {
                val ft = supportFragmentManager.beginTransaction()
                ft.setCustomAnimations(R.anim.slide_up, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_down).replace(R.id.toolbar_fragment_container, f, tag).addToBackStack(null).commit()
            }
        }

    }


    /**
     * True only when a fragment with this tag exists and reports isVisible; a missing or hidden
     * fragment gives false.
     */
    private fun isFragmentVisible(tag: String): Boolean {
        val curFrag = supportFragmentManager.findFragmentByTag(tag)

        if (curFrag != null) {
            if (supportFragmentManager.findFragmentByTag(tag)?.isVisible() == true) {
                return true
            } else {
                return false
            }
        }
        return false
    }

    /**
     * Returns early when the pager already shows the page, so no event is logged. Otherwise it
     * moves the pager and logs an Amplitude event for page 0, 1 or 2; other page values move the
     * pager but log nothing.
     */
    fun goToPage(page: Int) {

        if ((findViewById<ViewPager>(R.id.view_pager) != null) && (page == findViewById<ViewPager>(R.id.view_pager).currentItem)) {
            return
        }
        findViewById<ViewPager>(R.id.view_pager)?.setCurrentItem(page)

        when (page) {
            PAGE_LOBBY -> {
                Amplitude.getInstance().logEvent(AMPLITUDE_NAV_LOBBY)

            }
            PAGE_TRACKS -> {
                Amplitude.getInstance().logEvent(AMPLITUDE_NAV_TRACKS)

            }
            PAGE_MY_STABLES -> {
                Amplitude.getInstance().logEvent(AMPLITUDE_NAV_MY_STABLES)

            }
        }
    }


    /**
     * A null message is ignored; the toast uses the base context and the long duration.
     */
    fun showMsg(msg: String?) {
        if (msg != null) {
            Toast.makeText(baseContext, msg, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Skipped while the user is editing a stable and when nobody is logged in. The fetch runs on
     * the io scheduler and completes on the main thread, where UserStablesUpdatedEvent is posted.
     */
    fun updateUserStables() {
        if (UserController.getInstance().isEditingStable) {
            return
        }
        val user: User? = UserController.getInstance().loggedInUser

        if (user != null) {
            StablesRepository.instance.getStablesForUser(user).subscribeOn(
                    Schedulers.io()).observeOn(
                    AndroidSchedulers.mainThread()).doOnComplete({
                EventBus.getDefault().post(UserStablesUpdatedEvent())
            }).toList().subscribe()
        }
    }

    /**
     * A null or empty list hides the bubble; for example, three notifications show "3" and make
     * the bubble visible.
     */
    fun updateNotificationBubble() {
        val userNotifications = UserController.getInstance().userNotifications
        println("userNotifications.size: " + userNotifications)
        if (userNotifications == null) {
            findViewById<LinearLayout>(R.id.notification_bubble_container)?.visibility = View.GONE
            return
        }

        if (userNotifications.size == 0) {
            findViewById<LinearLayout>(R.id.notification_bubble_container)?.visibility = View.GONE
            return
        }


        findViewById<TextView>(R.id.num_notifications_bubble)?.text = userNotifications.size.toString()
        findViewById<LinearLayout>(R.id.notification_bubble_container)?.visibility = View.VISIBLE
    }

    /**
     * With no account balance, both header fields show "$0". Otherwise the available balance is
     * formatted, and the credit field shows "$0" when there is no wagering account or
     * gameCreditsTotal is null.
     */
    fun updateUserAccountBalance() {

        val userAccountBalance = UserController.getInstance().getUserAccountBalance()
        val userWageringAccount = UserController.getInstance().userWageringAccount


        val c: Double? = userWageringAccount?.gameCreditsTotal

        Log.e("===balance===", "credit: " + userAccountBalance)

        if (userAccountBalance == null) {
            findViewById<NavigationView>(R.id.nav_view)?.getHeaderView(0)?.findViewById<TextView>(R.id.wagering_available_balance)?.text = "\$0"
            findViewById<NavigationView>(R.id.nav_view)?.getHeaderView(0)?.findViewById<TextView>(R.id.wagering_credit_balance)?.text = "\$0"
        } else {
            findViewById<NavigationView>(R.id.nav_view)?.getHeaderView(0)?.findViewById<TextView>(R.id.wagering_available_balance)?.text = CommonUIUtils.CURRENCY_FORMATTER.format(userAccountBalance.availableBalance)
            findViewById<NavigationView>(R.id.nav_view)?.getHeaderView(0)?.findViewById<TextView>(R.id.wagering_credit_balance)?.text = if (c == null) "\$0" else CommonUIUtils.CURRENCY_FORMATTER.format(c)
        }


    }


    /**
     * Inner class, so findViewById, videoBg and tabResources refer to the enclosing activity.
     */
    inner class MainPageChangeListener(var activity: MainActivity) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageScrollStateChanged(newPosition: Int) {}

        /**
         * Rebuilds the video background for the new page on every selection, swiped or
         * programmatic. The pager already shows newPosition, so goToPage returns at its first
         * check, and this path pops overlay fragments without logging a navigation event.
         */
        override fun onPageSelected(newPosition: Int) {

            videoBg = ActivityUtils.initVideoBg(activity, tabResources[newPosition].second, tabResources[newPosition].third)
            findViewById<ViewPager>(R.id.view_pager).setCurrentItem(newPosition)
            onGoToPage(newPosition)
        }
    }
}
