/*
 * Hosts the login screens, starting with LoginSignupFragment; loadFragment swaps in the others
 * with a fade, a shared-element transition on newer devices and a back-stack entry. On each resume
 * it starts push notifications, plays the background video and registers the user event
 * subscriber. If both stored tokens are present it then logs in with them, and otherwise it runs a
 * version check. Font scale is pinned to 1.0 before the base context is attached.
 */
package com.obvitra.login

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionInflater
import com.pusher.pushnotifications.PushNotifications
import com.obvitra.AppPreferences
import com.obvitra.R
import com.obvitra.VideoUtils
import com.obvitra.common.ActivityUtils
import com.obvitra.signup.SignupActivity
import com.obvitra.user.UserController
import com.obvitra.user.data.models.User
import com.obvitra.user.subscribers.UserSubscriber
import org.greenrobot.eventbus.EventBus

class LoginActivity : AppCompatActivity() {

    private var videoBg: VideoView? = null
    private var userSubscriber: UserSubscriber = UserSubscriber(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        videoBg = VideoUtils.getLoginVideoBackground(this)

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in_slow, android.R.anim.fade_out)
                .replace(R.id.fragment_container, LoginSignupFragment.newInstance(), LoginSignupFragment::class.toString())
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the device interest is added again each time the activity comes
        // back.
        PushNotifications.start(applicationContext, "YOUR_PUSHER_INSTANCE_ID")
        PushNotifications.addDeviceInterest("hello")
        println("PushNotifications: " + PushNotifications.getDeviceInterests())

        videoBg?.start()
        // Paired with unregister in onPause; EventBus throws if the same subscriber is registered
        // twice.
        EventBus.getDefault().register(userSubscriber)

        checkForLoggedInUser()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(userSubscriber)
    }

    override fun attachBaseContext(newBase: Context?) {
        val configuration = Configuration(newBase?.resources?.configuration)
        // keep text size independent of the system font scale
        configuration.fontScale = 1.0F
        // Applied before super.attachBaseContext, since an override configuration cannot be
        // applied once resources have been created.
        applyOverrideConfiguration(configuration)
        super.attachBaseContext(newBase)
    }

    private fun checkForLoggedInUser() {
        // Both stored tokens must be non-empty; the return below then skips the version check.
        if (!AppPreferences.accessToken.isNullOrEmpty() && !AppPreferences.auth0JWT.isNullOrEmpty()) {
            val user = User()
            user.email = AppPreferences.lastLoggedInEmail
            UserController.getInstance().loginAndFetchUser(user, AppPreferences.accessToken, AppPreferences.auth0JWT)
            return
        }

        ActivityUtils.doVersionCheck(this)
    }

    fun loadFragment(loginFragment: LoginFragment, replace: Boolean = true) {
        var transaction = supportFragmentManager.beginTransaction()

        // Shared-element transitions need API 21, so older devices get only the fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val changeBounds = TransitionInflater.from(this).inflateTransition(R.transition.change_bounds)

            loginFragment.sharedElementEnterTransition = changeBounds
            loginFragment.sharedElementReturnTransition = changeBounds

            transaction = transaction.addSharedElement(findViewById(R.id.login), getString(R.string.login_shared_transition))
        }

        // The back-stack entry lets onBackPressed return to the previous fragment, as the password
        // reset screen does after sending its request.
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.fragment_container, loginFragment, loginFragment::class.toString())
            .addToBackStack(null)
            .commit()
    }

    fun launchSignupActivity() {
        val intent = Intent(this, SignupActivity::class.java)
        startActivity(intent)
    }
}
