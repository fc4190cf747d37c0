/*
 * Base class for the login fragments: it inflates the layout id a subclass stores under LAYOUT_ARG
 * and shows errors as short toasts. It returns an empty email and password unless a subclass
 * overrides them.
 */
package com.obvitra.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment

open class LoginFragment : Fragment(), LoginView {

    companion object {
        val LAYOUT_ARG = "LAYOUT"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without arguments, no view is made and null is returned.
        var args = arguments?: return null
        return inflater.inflate(args.getInt(LAYOUT_ARG), container, false)
    }

    override fun showError(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    open fun getEmail(): String {
        return ""
    }

    open fun getPassword(): String {
        return ""
    }
}
