/*
 * A signup-or-login choice screen: newInstance stores the signup layout id under
 * LoginFragment.LAYOUT_ARG, and onCreateView wires two buttons that hand control to the host
 * LoginActivity. One button starts signup and the other swaps in the main login fragment.
 */
package com.obvitra.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.obvitra.R

class LoginSignupFragment : LoginFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Both click handlers cast the host to LoginActivity, so this fragment only works inside
        // that activity.
        view?.findViewById<Button>(R.id.join)?.setOnClickListener {
            (activity as LoginActivity).launchSignupActivity()
        }

        view?.findViewById<Button>(R.id.login)?.setOnClickListener {
            (activity as LoginActivity).loadFragment(LoginMainFragment.newInstance())
        }
        return view
    }

    companion object {
        fun newInstance(): LoginSignupFragment {

            val fragment = LoginSignupFragment()

            val args = Bundle()
            args.putInt(LoginFragment.LAYOUT_ARG, R.layout.fragment_login_signup)

            fragment.arguments = args
            return fragment
        }
    }
}
