/*
 * Contract a signup screen implements for navigation, input, errors and progress.
 */
package com.obvitra.signup

interface SignupView {
    fun goToNext()
    fun getInputValue(): Any?
    fun showError(msg: String)
    fun showProgress()
    fun hideProgress()
}
