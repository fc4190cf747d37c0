/*
 * A contract for a screen that can display an error message string.
 */
package com.obvitra.login

interface LoginView {

    fun showError(msg: String)
}
