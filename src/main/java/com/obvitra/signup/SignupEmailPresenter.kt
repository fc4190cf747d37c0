/*
 * Checks the email field text from its fragment with Validation.isValidEmail and, on failure,
 * shows one error and returns false.
 */
package com.obvitra.signup

import com.obvitra.common.Validation

class SignupEmailPresenter(var signupEmailFragment: SignupEmailFragment) :
    SignupBasePresenter() {

    override fun validateInput() : Boolean {
        val emailAddress = signupEmailFragment.getInputValue()
        if (!Validation.isValidEmail(emailAddress)) {
            signupEmailFragment.showError("Must input a valid email")
            return false
        }
        return true
    }
}
