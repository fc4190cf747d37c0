/*
 * Main login screen: it wires the sign-up, login and forgot-password buttons. Once
 * LoginMainPresenter accepts the input, it builds a User from the email and password fields, shows
 * a wait dialog and calls Auth0Api.login.
 */
package com.obvitra.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.R
import com.obvitra.api.Auth0Api
import com.obvitra.user.data.models.User
import java.util.Objects

class LoginMainFragment : LoginFragment() {

    companion object {
        fun newInstance() = LoginMainFragment().apply {
            arguments = Bundle().apply {
                putInt(LAYOUT_ARG, R.layout.fragment_login_main)
            }
        }
    }

    var presenter: LoginMainPresenter = LoginMainPresenter(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        rootView?.findViewById<Button>(R.id.signup_btn)?.setOnClickListener {
            // requireNonNull throws if the fragment is detached, and the cast requires
            // LoginActivity as the host.
            val activity: LoginActivity = Objects.requireNonNull(activity) as LoginActivity
            activity.launchSignupActivity()
        }

        rootView?.findViewById<Button>(R.id.login)?.setOnClickListener {
            login()
        }

        rootView?.findViewById<Button>(R.id.forgot_password_btn)?.setOnClickListener {
            val activity: LoginActivity = Objects.requireNonNull(activity) as LoginActivity
            // Going through loadFragment puts the reset screen on the back stack, so back returns
            // here.
            activity.loadFragment(LoginForgotPasswordFragment.newInstance())
        }

        return rootView
    }

    override fun getEmail(): String {
        return view!!.findViewById<EditText>(R.id.loginEmail)?.text.toString()
    }

    override fun getPassword(): String {
        return view!!.findViewById<EditText>(R.id.password)?.text.toString()
    }

    fun login() {
        // When validateInput returns false, nothing is sent and no dialog is shown.
        if (presenter.validateInput()) {
            val user = User()
            user.email = getEmail()
            user.password = getPassword()

            // Shown before Auth0Api.login is called, so it is visible while the request is sent.
            WaitDialog.show(context, "Logging in")
            Auth0Api.login(user)
        }
    }
}
