/*
 * Validates the location step: a country must be selected, and the zip code must match
 * RegexTests.ZIPCODE. Any errors are shown one per line through the fragment's showError, and the
 * method returns false so goToNext does not advance.
 */
package com.obvitra.signup

import com.obvitra.RegexTests
import kotlin.text.Regex

class SignupLocationPresenter(var signupLocationFragment: SignupLocationFragment) : SignupBasePresenter() {

    override fun validateInput(): Boolean {
        val selectedCountry = signupLocationFragment.selectedCountry
        val zipcode = signupLocationFragment.zipCode

        var errors = mutableListOf<String>()
        if (selectedCountry.isNullOrBlank()){
            errors += "Must select a country"
        }

        var isValidZipCode = false
        if (zipcode != null){
            val regex = RegexTests.ZIPCODE
            // Regex.matches must match the whole input, not just a substring of it.
            isValidZipCode = Regex(regex).matches(zipcode.toString())
        }

        if (!isValidZipCode){
            errors += "Must enter a valid 5-digit zip code"
        }

        if (errors.count() > 0){
            signupLocationFragment.showError(errors.joinToString("\n"))
            return false
        }

        return true
    }
}
