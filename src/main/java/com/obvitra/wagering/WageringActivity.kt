/*
 * Hosts the wagering screens as a stack of fragments in one container, and holds the user account,
 * cards and bank accounts that those fragments share. Two event-bus subscribers are tied to the
 * lifecycle. The API-activity subscriber is registered in onStart and dropped in onStop, and the
 * wagering subscriber is registered only between onResume and onPause. Every screen change goes
 * through loadNextFragment, which puts even the first screen on the back stack, so a back-stack
 * count of one means only the root screen is showing.
 */
package com.obvitra.wagering

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.obvitra.R
import com.obvitra.api.subscribers.ApiActivitySubscriber
import com.obvitra.wagering.data.models.UserAccount
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Card
import com.obvitra.wagering.subscribers.WageringSubscriber
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus

class WageringActivity : AppCompatActivity() {

    private var wageringSubscriber = WageringSubscriber(this)
    private var apiActivitySubscriber: ApiActivitySubscriber? = ApiActivitySubscriber(this)
    var userAccount: UserAccount? = null
    var cards: ArrayList<Card> = ArrayList()
    var bankAccounts: ArrayList<BankAccount> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wagering)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // stack, and adding the root again would stack a second copy.
        if (savedInstanceState == null) {
            loadNextFragment(WageringMainFragment.newInstance())
        }

        findViewById<ImageView>(R.id.close)?.setOnClickListener {
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Copies the incoming configuration and pins fontScale at 1.0, so the system text-size
        // setting does not scale these layouts. The override is applied before the base context is
        // attached.
        val override = Configuration(newBase?.resources?.configuration)
        override.fontScale = 1.0f
        applyOverrideConfiguration(override)
        super.attachBaseContext(newBase)
    }

    override fun onStart() {
        super.onStart()

        // onStop nulls this field, so after a stop a new subscriber is built here; on the first
        // start the instance created with the field is registered.
        apiActivitySubscriber?.also { EventBus.getDefault().register(it) } ?: run {
            apiActivitySubscriber = ApiActivitySubscriber(this)
            EventBus.getDefault().register(apiActivitySubscriber)
        }
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(wageringSubscriber)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(wageringSubscriber)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(apiActivitySubscriber)
        apiActivitySubscriber = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With more than one entry, the up button pops to the previous screen; with the root alone
        // it falls through to default handling.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The root fragment is back-stack entry one, so pressing back on it finishes the activity
        // instead of popping to an empty container.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    fun cancelFragment() {
        supportFragmentManager.popBackStackImmediate()
    }

    fun closeAllFragments() {
        // Pops synchronously until only the root entry remains; with zero or one entry the loop
        // does nothing.
        while (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    fun loadNextFragment(fragment: Fragment, addToBackStack: Boolean = true, closeAllOther: Boolean = false) {
        if (closeAllOther) {
           closeAllFragments()
        }

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            // Tagged with the fragment's class name; replace removes whatever fragment currently
            // fills the container.
            replace(R.id.fragment_container, fragment, fragment::class.toString())
            if (addToBackStack) addToBackStack(null)
            commit()
        }
    }
}
