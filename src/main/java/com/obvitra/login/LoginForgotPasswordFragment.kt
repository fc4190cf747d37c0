/*
 * Password-reset screen: the reset button is enabled only while Validation accepts the email
 * field's text. Pressing it sends a reset request through Auth0Api and leaves the screen.
 */
package com.obvitra.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.obvitra.R
import com.obvitra.api.Auth0Api
import com.obvitra.common.Validation

class LoginForgotPasswordFragment : LoginFragment() {

    companion object {
        fun newInstance() = LoginForgotPasswordFragment().apply {
            arguments = Bundle().apply {
                // The base LoginFragment inflates the layout stored under LAYOUT_ARG.
                putInt(LAYOUT_ARG, R.layout.fragment_login_forgot_password)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        val btn = rootView?.findViewById<Button>(R.id.reset_password)
        val emailView = rootView?.findViewById<EditText>(R.id.email)

        // Starts disabled because the watcher only runs when the text changes, so an untouched
        // field never enables it.
        btn?.isEnabled = false
        emailView?.addTextChangedListener(EmailChangedWatcher())


        btn?.setOnClickListener {
            Auth0Api.resetPassword(emailView?.text.toString())
            // The request is not awaited; going back pops the back-stack entry that
            // LoginActivity.loadFragment added.
            activity?.onBackPressed()
        }

        return rootView
    }

    inner class EmailChangedWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s != null) {
                // The button is looked up again on each change rather than captured from
                // onCreateView.
                val btn = view!!.findViewById<Button>(R.id.reset_password)
                btn?.isEnabled = Validation.isValidEmail(s.toString())
            }
        }
        override fun afterTextChanged(s: Editable?) {}
    }
}
