/*
 * Validates the create-account form by pulling the password and the terms switch state from its
 * fragment and reporting every problem at once.
 */
package com.obvitra.signup

import com.obvitra.FormConstraints
import com.obvitra.RegexTests

class SignupCreateAccountPresenter(
    var signupCreateAccountFragment: SignupCreateAccountFragment
) :
    SignupBasePresenter() {

    /**
     * Errors are collected rather than returned early, so a password of the wrong length with the
     * terms switch off gives two lines joined by a newline in one showError call, and false.
     */
    override fun validateInput() : Boolean {
        val password = signupCreateAccountFragment.getPassword()
        val errorList = arrayListOf<String>() /* Collect list of errors */
        var validPw = true
        var pwComplexityScore = 0
        // A length failure skips complexity scoring, so only the length message appears; each
        // pattern must match the whole password, as String.matches requires, and each match adds
        // one.
        when {
            password == null -> {
                validPw = false
            }
            !(password.length in FormConstraints.PASSWORD_MIN..FormConstraints.PASSWORD_MAX) -> { /* Invalid password length */
                validPw = false
            }
            else -> {
                /* Check character requirements */
                if (password.matches(Regex(RegexTests.PASSWORD_LOWERCASE))) pwComplexityScore++
                if (password.matches(Regex(RegexTests.PASSWORD_UPPERCASE))) pwComplexityScore++
                if (password.matches(Regex(RegexTests.PASSWORD_NUMBER))) pwComplexityScore++
                if (password.matches(Regex(RegexTests.PASSWORD_SPECIAL))) pwComplexityScore++
            }
        }

        // Three of four patterns suffice: matching the lowercase, number and special patterns
        // scores 3 and passes.
        if(!validPw) {
            errorList.add("Must enter a password between 8 and 20 characters")
        } else if(pwComplexityScore < 3) {
            errorList.add("Password must contain 3 out of the 4 following: Lowercase Letter, Uppercase Letter, Number or Special Character")
        }

        if(!signupCreateAccountFragment.hasAcceptedTOS()) {
            errorList.add("Must accept terms of service")
        }

        if(errorList.size > 0) {
            val errorString = errorList.joinToString("\n")
            signupCreateAccountFragment.showError(errorString)
            return false
        }
        return true
    }
}
