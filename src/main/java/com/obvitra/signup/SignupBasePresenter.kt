/*
 * Base for signup step presenters; validateInput fails unless a subclass overrides it.
 */
package com.obvitra.signup

import android.util.Log

abstract class SignupBasePresenter {

    open fun validateInput(): Boolean {
        Log.d("SignupPresenter", "validateAndStoreInput() not overridden by child!")
        return false
    }

}
