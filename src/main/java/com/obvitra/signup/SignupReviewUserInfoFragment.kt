/*
 * Shows the final signup step, filling read-only fields from the user held by the signup
 * activity's presenter each time it resumes. The optional promo code and deposit limit hide both
 * their label and value when absent. Submitting logs a registration-completed analytics event and
 * shows a wait dialog. A returning user then gets a wagering account added through the presenter,
 * while a new user is first logged out and then created through Auth0Api.
 */
package com.obvitra.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.amplitude.api.Amplitude
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.BuildConfig
import com.obvitra.CommonUIUtils
import com.obvitra.R
import com.obvitra.api.Auth0Api
import com.obvitra.common.AMPLITUDE_REGISTRATION_COMPLETED
import com.obvitra.user.UserController
import com.obvitra.user.data.models.User

class SignupReviewUserInfoFragment : SignupFragment() {
    private val presenter = SignupReviewUserInfoPresenter(this)

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = super.onCreateView(inflater, container, savedInstanceState)
        view?.findViewById<Button?>(R.id.submit_btn)?.setOnClickListener {
            goToNext()
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Filling the fields here rather than in onCreateView means the view already exists, and
        // the fields are filled again on every resume.
        refreshUI()
    }

    override fun goToNext() {
        val activity: SignupActivity = this.activity as SignupActivity
        val newUser = activity.presenter.user

        WaitDialog.show(context, "Creating User")

        Amplitude.getInstance().logEvent(AMPLITUDE_REGISTRATION_COMPLETED)

        println("newUser: $newUser")
        println("c user: " + activity.isReturningUser())

        if (activity.isReturningUser()) {
            presenter.addWageringAccount(activity, newUser)
        } else {
            UserController.getInstance().logout();
            Auth0Api.createUser(newUser)
        }
    }

    private fun refreshUI() {
        isSubmitEnabled(true)
        val activity: SignupActivity = this.activity as SignupActivity
        val newUser: User = activity.presenter.user

        println("user: $newUser")

        val dateFormat = CommonUIUtils.dateFormat
        // A null birthDate sets the text to null, which leaves the field empty.
        view?.findViewById<TextView?>(R.id.review_birthdate_txt)?.text =
                newUser.birthDate?.let { dateFormat.format(it) }

        // Every address line but the last ends in a newline. With no address2 this gives four
        // lines: name, address1, the city line and the zip code. A non-empty address2 adds a fifth
        // line after address1, and a null address2 counts as length 0.
        var addressData =
            "${newUser.firstName} ${newUser.lastName}" + "\n" + newUser.location.address1 + "\n"
        if ((newUser.location.address2?.length ?: 0) > 0) {
            addressData += "${newUser.location.address2}" + "\n"
        }
        // The "uk" build shows city and county, every other build city and state.
        addressData += if (BuildConfig.FLAVOR == "uk")
            "${newUser.location.city}, ${newUser.county}" + "\n"
        else
            "${newUser.location.city}, ${newUser.location.state}" + "\n"
        addressData += "${newUser.location.zipCode}"
        view?.findViewById<TextView?>(R.id.review_contact_details_txt)?.text = addressData

        view?.findViewById<TextView?>(R.id.review_phone_txt)?.text = newUser.phone

        view?.findViewById<TextView?>(R.id.review_email_txt)?.text = newUser.email

        // Only a null promoCode hides the promo rows; an empty string would still show them.
        if (newUser.promoCode == null) {
            view?.findViewById<TextView?>(R.id.promo_label)?.visibility = View.GONE
            view?.findViewById<TextView?>(R.id.promo_code)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView?>(R.id.promo_code)?.text = newUser.promoCode
        }

        println("deposit limit: ${newUser.profile?.deposit_limit}")
        if (newUser.profile?.deposit_limit != null ) {
        }

        if (newUser.profile?.deposit_limit == null) {
            view?.findViewById<TextView?>(R.id.deposit_limit_label)?.visibility = View.GONE
            view?.findViewById<TextView?>(R.id.deposit_limit_text)?.visibility = View.GONE
        } else {
            // The limit is shown as stored, prefixed with a pound sign and given no number
            // formatting.
            view?.findViewById<TextView?>(R.id.deposit_limit_text)?.text = "\u00A3${newUser.profile?.deposit_limit}"
        }
    }

    /**
     * Does nothing when the fragment has no view or the layout lacks the submit button.
     */
    fun isSubmitEnabled(enabled: Boolean) {
        view?.findViewById<Button?>(R.id.submit_btn)?.isEnabled = enabled
    }

    companion object {
        fun newInstance(): SignupReviewUserInfoFragment {
            val fragment = SignupReviewUserInfoFragment()

            val args = Bundle()
            args.putInt(LAYOUT_ARG, R.layout.fragment_signup_review_info)
            fragment.arguments = args

            return fragment
        }
    }
}
