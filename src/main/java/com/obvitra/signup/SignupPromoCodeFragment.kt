/*
 * Runs the promo-code step of signup, where the user types a code and then submits it or skips to
 * the review screen. Any key press enables the submit button. Submitting runs the presenter's
 * blank-input check. A returning user's code then goes to the presenter for a server check, while
 * a new user's code is stored on the activity presenter's user before moving straight to review.
 * Skipping stores null instead, and onResume writes any stored code back into the field.
 */
package com.obvitra.signup

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.obvitra.R
import com.obvitra.user.data.models.User

class SignupPromoCodeFragment : SignupFragment() {
    private var promoCode: String? = null
    private val presenter: SignupPromoCodePresenter = SignupPromoCodePresenter(this)

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = super.onCreateView(inflater, container, savedInstanceState)
        // The listener returns setNextBtn's false, so the key event is not consumed and the
        // EditText still receives the typed character.
        view?.findViewById<EditText>(R.id.promoCodeTxt)?.setOnKeyListener { v: View?, keyCode: Int, event: KeyEvent? -> setNextBtn(true) }
        view?.findViewById<Button>(R.id.submitBtn)?.setOnClickListener{ goToNext() }
        view?.findViewById<Button>(R.id.skipBtn)?.setOnClickListener{
            val activity: SignupActivity = this.activity as SignupActivity
            activity.presenter.setPromoCode(null)
            activity.loadNextFragment(SignupReviewUserInfoFragment.newInstance())
        }

        return view;
    }

    override fun onResume() {
        super.onResume()
        val activity: SignupActivity = this.activity as SignupActivity
        val newUser: User = activity.presenter.user
        // Only a non-null stored code is written back; otherwise the field keeps whatever text it
        // already has.
        newUser.promoCode?.let { setInputValue(it) }
    }

    private fun setInputValue(value: String) {
        requireView().findViewById<EditText>(R.id.promoCodeTxt)?.setText(value)
    }

    override fun getInputValue(): String {
        return requireView().findViewById<EditText>(R.id.promoCodeTxt)?.text.toString()
    }

    override fun goToNext() {
        val isValid = presenter.validateInput()

        if (isValid) {
            promoCode = getInputValue()

            val activity: SignupActivity = this.activity as SignupActivity

            if (activity.isReturningUser()) {
                // The presenter, not this fragment, decides whether the code is stored and the
                // flow advances, once the server replies.
                presenter.checkPromoCode(activity, promoCode!!)
            } else {
                activity.presenter.setPromoCode(promoCode)
                activity.loadNextFragment(SignupReviewUserInfoFragment.newInstance())
            }
        }
    }

    fun setNextBtn(isEnabled: Boolean): Boolean {
        requireView().findViewById<Button>(R.id.submitBtn).isEnabled = isEnabled
        return false
    }

    companion object {
        fun newInstance(): SignupPromoCodeFragment {
            val fragment = SignupPromoCodeFragment()

            val args = Bundle()
            args.putInt(LAYOUT_ARG, R.layout.fragment_signup_promo_code)
            fragment.arguments = args

            return fragment
        }
    }
}
