/*
 * Runs the signup step where the user sets a password and accepts the terms, with a button that
 * reveals or masks the password. The presenter built with this fragment validates by reading
 * getPassword and hasAcceptedTOS back from this fragment's view, so both need a created view. Only
 * after validation passes is the password handed, with the host SignupActivity, to SignupUtils to
 * move the flow on. The legal text gets a clickable Privacy Policy link that opens CMS content.
 */
package com.obvitra.signup

import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.obvitra.BuildConfig
import com.obvitra.R
import com.obvitra.SignupUtils
import com.obvitra.cms.api.CmsUtils
import com.obvitra.common.ActivityUtils
import kotlin.Pair

class SignupCreateAccountFragment : SignupFragment() {
    var presenter: SignupBasePresenter = SignupCreateAccountPresenter(this)

    private var passwordShown: Boolean = false

    companion object {
        /**
         * Stores the layout id under LAYOUT_ARG so the base onCreateView inflates the
         * create-account layout; a fragment built without this factory has no arguments and gets
         * no view.
         */
        fun newInstance(): SignupCreateAccountFragment {
            val fragment = SignupCreateAccountFragment()
            val bundle = Bundle()
            bundle.putInt(LAYOUT_ARG, R.layout.fragment_signup_create)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        view?.findViewById<Button>(R.id.create_account)?.setOnClickListener { _ ->
            createAccount()
        }

        val newUser = (activity as SignupActivity).presenter.user
        println("newUserL: $newUser")


        view?.findViewById<Button>(R.id.passwordShowHide)?.setOnClickListener {
            togglePasswordShowHide()
        }

        // Pairs the phrase "Privacy Policy" in legalText with a click handler that opens the
        // matching CMS page.
        ActivityUtils.makeLink(
            view?.findViewById<TextView>(R.id.legalText),
            Pair("Privacy Policy", View.OnClickListener {
                CmsUtils.showCMS("Privacy Policy", activity, context)
            })
        )

        // The flavor is lower case, so this branch never runs and the Terms of Use link is never
        // attached.
        if (BuildConfig.FLAVOR == "US") {
            Pair("Terms of Use", View.OnClickListener {
                CmsUtils.showCMS("Terms of Service", activity, context)
            })
        }


        return view
    }

    fun getPassword() : String {
        return this.view!!.findViewById<EditText>(R.id.password).text.toString()
    }

    fun hasAcceptedTOS() : Boolean {
        return this.view!!.findViewById<SwitchCompat>(R.id.acceptTOS).isChecked
    }

    /**
     * Does nothing while the field is empty; otherwise it flips between masked and plain text, and
     * the button label names what the next tap will do, so "HIDE" shows while the password is
     * visible.
     */
    private fun togglePasswordShowHide() {
        val password = getPassword()
        if(password.isNotEmpty()) {
            if (passwordShown) {
                this.view!!.findViewById<EditText>(R.id.password).transformationMethod =
                    PasswordTransformationMethod()
                this.view!!.findViewById<Button>(R.id.passwordShowHide).text = "SHOW"
                passwordShown = false
            } else {
                this.view!!.findViewById<EditText>(R.id.password).transformationMethod = null
                this.view!!.findViewById<Button>(R.id.passwordShowHide).text = "HIDE"
                passwordShown = true
            }
        }
    }

    /**
     * The password is read only after validation succeeds, so an invalid form never reaches
     * SignupUtils.
     */
    private fun createAccount() {
        if(presenter.validateInput()) {
            val password = getPassword()
            password?.let {
                val utils = SignupUtils()
                utils.checkAndLoadNextFragment(
                    activity as SignupActivity,
                    it
                )
            }
        }
    }
}
