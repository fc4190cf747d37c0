/*
 * Runs the email step of signup, titled "Confirm" or "Enter" depending on whether the host
 * activity reports a returning user. The field is refilled from the shared signup user held by the
 * activity presenter. Next validates through SignupEmailPresenter, stores the email on that same
 * user, then loads the location step.
 */
package com.obvitra.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.obvitra.R

class SignupEmailFragment : SignupFragment() {
    var presenter: SignupBasePresenter = SignupEmailPresenter(this)

    companion object {
        fun newInstance(): SignupEmailFragment {
            val fragment = SignupEmailFragment()
            val bundle = Bundle()
            bundle.putInt(LAYOUT_ARG, R.layout.fragment_signup_email)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun setInputValue(str: String?) {
        this.view!!.findViewById<EditText>(R.id.emailInput)?.setText(str)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Set button click listener
        view?.findViewById<Button>(R.id.next)?.setOnClickListener { _ ->
            goToNext();
        }

        val isReturningUser = (activity as SignupActivity).isReturningUser()
        val confirm = if(isReturningUser) {
            "Confirm"
        } else {
            "Enter"
        };
        view?.findViewById<TextView>(R.id.title_txt)?.text = getString(
            R.string.step_title_email,
            confirm
        )
        return view
    }

    /**
     * Runs on every resume, so text typed but not submitted before a pause is replaced by the
     * stored email.
     */
    override fun onResume() {
        super.onResume();
        setInputValue((activity as SignupActivity).presenter.user.email)
    }

    override fun getInputValue() : String {
        return this.view!!.findViewById<EditText>(R.id.emailInput)?.text.toString()
    }

    /**
     * The email is stored before navigating, so coming back to this step shows the saved value
     * through onResume.
     */
    override fun goToNext() {
        if(presenter.validateInput()) {
            val activity = activity as SignupActivity
            activity.presenter.setUserEmail(getInputValue())
            activity.loadNextFragment(
                SignupLocationFragment.newInstance()
            )
        }
    }
}
