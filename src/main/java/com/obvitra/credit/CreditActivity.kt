/*
 * Hosts a stack of fragments under a toolbar, starting with a CreditFragment, with the font scale
 * fixed at 1.0. loadNextFragment replaces the container's fragment with slide animations and
 * normally records a back stack entry. The back, up and close controls then pop that stack or
 * finish the activity. An ApiActivitySubscriber is registered on the default EventBus from onStart
 * to onStop.
 */
package com.obvitra.credit

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.obvitra.R
import com.obvitra.api.subscribers.ApiActivitySubscriber
import org.greenrobot.eventbus.EventBus

class CreditActivity : AppCompatActivity() {

  private var apiActivitySubscriber: ApiActivitySubscriber? = ApiActivitySubscriber(this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_wagering)

    val toolbar: Toolbar? = findViewById(R.id.toolbar)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowTitleEnabled(false)

    // Runs only on first creation, because after recreation the fragment manager restores the
    // fragment and its back stack itself, so adding it again would stack a duplicate.
    if (savedInstanceState == null) loadNextFragment(CreditFragment.newInstance())

    findViewById<ImageView>(R.id.close)?.setOnClickListener { finish() }
  }

  // Keeps the font scale at 1.0 regardless of the system setting
  override fun attachBaseContext(newBase: Context?) {
    // Copies the incoming configuration so that only fontScale differs, and the override is
    // applied before super.attachBaseContext, ahead of any resource lookup.
    val overrideConfiguration = Configuration(newBase?.resources?.configuration)
    overrideConfiguration.fontScale = 1.0f

    applyOverrideConfiguration(overrideConfiguration)

    super.attachBaseContext(newBase)
  }

  override fun onStart() {
    super.onStart()
    // onStop nulls the field, so a restart after a stop builds and registers a fresh subscriber.
    apiActivitySubscriber?.let {
      EventBus.getDefault()
          .register(it)
    } ?: run {
      apiActivitySubscriber = ApiActivitySubscriber(this).apply {
        EventBus.getDefault()
            .register(this)
      }
    }
  }

  override fun onStop() {
    super.onStop()
    EventBus.getDefault()
        .unregister(apiActivitySubscriber)
    apiActivitySubscriber = null
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The first CreditFragment is itself a back stack entry, so up pops only above it, and with
    // one entry the item goes to the default handling.
    if (supportFragmentManager.backStackEntryCount > 1) {
      supportFragmentManager.popBackStack()
      return true
    }

    return super.onOptionsItemSelected(item)
  }

  override fun onBackPressed() {
    if (supportFragmentManager.backStackEntryCount == 1) finish() // Finish the activity
    else super.onBackPressed()
  }

  fun cancelFragment() {
    supportFragmentManager.popBackStackImmediate()
  }

  fun closeAllFragments() {
    while (supportFragmentManager.backStackEntryCount > 1) supportFragmentManager.popBackStackImmediate()
  }

  fun loadNextFragment(
    fragment: Fragment,
    addToBackStack: Boolean = true,
    closeAllOther: Boolean = false,
  ) {
    if (closeAllOther) closeAllFragments()

    val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        .setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right,
        )
        .replace(R.id.fragment_container, fragment, fragment::class.toString())

    if (addToBackStack) transaction.addToBackStack(null)

    transaction.commit()
  }
}
