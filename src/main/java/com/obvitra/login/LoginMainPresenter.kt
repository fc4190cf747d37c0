/*
 * Checks the email and password held by the login fragment, collects every failed rule, and shows
 * all of them at once; it returns true only when both checks pass.
 */
package com.obvitra.login

import com.obvitra.common.Validation

class LoginMainPresenter(var loginMainFragment: LoginMainFragment) {

    fun validateInput(): Boolean {

        val email = loginMainFragment.getEmail()
        val password = loginMainFragment.getPassword()

        var errors: ArrayList<String> = ArrayList()

        if (!Validation.isValidEmail(email)) {
            errors.add("Must input a valid email")
        }

        if (password.isEmpty()) {
            errors.add("Must enter a password")
        }

        // If both checks fail, the fragment gets "Must input a valid email" and "Must enter a
        // password" on two lines, and the result is false.
        if (errors.size > 0) {
            loginMainFragment.showError(errors.joinToString("\n"))
            return false
        }

        return true
    }
}
