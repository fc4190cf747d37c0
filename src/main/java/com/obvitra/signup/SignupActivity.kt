/*
 * Runs the multi-step signup flow. It keeps one SignupPresenter whose user every step shares,
 * swaps step fragments into R.id.fragment_container, and shows toasts for the steps. When the
 * launching intent carries a returningUser JSON extra, that user seeds the presenter and the flow
 * starts at the returning-user step. Otherwise the flow starts at the email step and logs out the
 * current user. The UserSignupSubscriber gets bus events only between onResume and onPause.
 */
package com.obvitra.signup

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction

import com.amplitude.api.Amplitude
import com.google.gson.Gson
import com.obvitra.R
import com.obvitra.common.AMPLITUDE_REGISTRATION_STARTED
import com.obvitra.user.UserController
import com.obvitra.user.data.models.User
import com.obvitra.user.subscribers.UserSignupSubscriber

import org.greenrobot.eventbus.EventBus

class SignupActivity : AppCompatActivity() {
    private var fragmentTransaction: FragmentTransaction? = null

    val presenter = SignupPresenter()

    private var _isReturningUser = false
    fun isReturningUser(): Boolean {
        return _isReturningUser
    }

    private val userSignupSubscriber = UserSignupSubscriber(this)

    /**
     * Replaces the current step using slide animations and tags it with its class name. When
     * addToBackStack is true, Back or the Up handler in onOptionsItemSelected brings back the
     * previous step.
     */
    fun loadNextFragment(signupFragment: SignupFragment, addToBackStack: Boolean = true) {

        val fragmentManager = supportFragmentManager
        fragmentTransaction = fragmentManager.beginTransaction()

        fragmentTransaction!!.setCustomAnimations(R.anim.enter_from_right,
                R.anim.exit_to_left, R.anim.enter_from_left,
                R.anim.exit_to_right)
                .replace(R.id.fragment_container,
                        signupFragment,
                        signupFragment::class.toString())

        if (addToBackStack) {
            fragmentTransaction!!.addToBackStack(null)
        }

        fragmentTransaction!!.commit()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Copies the incoming configuration but pins fontScale to 1.0, so the system font-size
        // setting does not resize this activity's layouts. The override is applied before the base
        // context is attached, ahead of any resource access.
        val newOverride = Configuration(newBase?.resources?.configuration)
        newOverride.fontScale = 1.0f
        applyOverrideConfiguration(newOverride)
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val returningUserJsonString = intent.getStringExtra("returningUser")
        // Gson returns null when the extra is missing, and a null user selects the new-user path
        // below.
        val returningUserUser: User? = Gson().fromJson(returningUserJsonString, User::class.java)
        if (returningUserUser != null) {
            presenter.user = returningUserUser
            _isReturningUser = true
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Runs only on first creation. After recreation the fragment manager restores the steps
        // itself, and adding one again would give a duplicate. The first step is added without a
        // back stack entry.
        if (savedInstanceState == null) {

            val fragment: SignupFragment
            if (returningUserUser == null) {
                Amplitude.getInstance().logEvent(AMPLITUDE_REGISTRATION_STARTED)
                fragment = SignupEmailFragment.newInstance()
            } else {
                _isReturningUser = true
                fragment = SignupReturningUserFragment.newInstance()
            }

            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, fragment.javaClass.toString())
                    .commit()
        }

        Log.i("===isReturningUser===", isReturningUser().toString())
        if (!this.isReturningUser()) {
            UserController.instance.logout()
        }
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(userSignupSubscriber)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(userSignupSubscriber)
    }

    /**
     * Any selected item, Up included, first pops one step. The default handling runs only when the
     * back stack is empty.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun showError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun showMessage(msg: String) {
        showError(msg)
    }

}
