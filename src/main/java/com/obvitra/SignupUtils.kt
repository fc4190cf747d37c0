/*
 * Stores the entered password on the signup presenter's user, then moves the flow to the promo
 * code step. The activity passed in must be a SignupActivity, or the cast throws.
 */
package com.obvitra

import android.app.Activity
import com.obvitra.signup.SignupActivity
import com.obvitra.signup.SignupFragment
import com.obvitra.signup.SignupPromoCodeFragment

class SignupUtils {

    fun checkAndLoadNextFragment(activity: Activity, password: String) {
        val signupActivity = activity as SignupActivity
        signupActivity.presenter.user.password = password
        val nextStepFragment: SignupFragment = SignupPromoCodeFragment.newInstance()
        signupActivity.loadNextFragment(nextStepFragment)
    }
}
