/*
 * Handles the signup step that picks a country and a zip code. onResume restores both from the
 * activity's stored user. The Next button calls goToNext, which runs
 * SignupLocationPresenter.validateInput and, if that passes, stores the country and zip in the
 * activity's SignupPresenter and opens the birthday step.
 */
package com.obvitra.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import com.obvitra.R

class SignupLocationFragment : SignupFragment() {

    companion object {
        fun newInstance(): SignupLocationFragment {
            val args = Bundle().apply {
                putInt(SignupFragment.LAYOUT_ARG, R.layout.fragment_signup_location)
            }

            return SignupLocationFragment().apply {
                arguments = args
            }
        }
    }

    var presenter: SignupBasePresenter = SignupLocationPresenter(this)
    /**
     * Maps spinner positions to country codes by index.
     */
    val countryCodes = arrayListOf<String>()
    var curCountryCode: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        view?.findViewById<Button>(R.id.next)?.setOnClickListener{
            goToNext()
            println("isValid: isValid")
        }

        // Position 0 is an empty entry meaning no country is chosen; position 1 maps to USA.
        countryCodes.add("")
        countryCodes.add("USA")
        return view
    }

    override fun onResume() {
        super.onResume()

        val activity = requireActivity() as SignupActivity
        selectedCountry = activity.presenter.user.location.country
        zipCode = activity.presenter.user.location.zipCode
    }

    override fun goToNext() {
        if (presenter.validateInput()){
            val activity = requireActivity() as SignupActivity
            activity.presenter.setUserCountry(selectedCountry)
            activity.presenter.setUserZipCode(zipCode)

            activity.loadNextFragment(SignupBirthdayFragment.newInstance())
        }
    }

    var selectedCountry: String?
        get() {
            val selectedCountryPosition =
                requireView().findViewById<AppCompatSpinner>(R.id.countrySpinner).selectedItemPosition

            var code: String? = null
            // Position 0, or a position past the end of the list, gives null. For example,
            // position 1 gives "USA".
            if (selectedCountryPosition > 0 && selectedCountryPosition < countryCodes.size) {
                code =
                    countryCodes[requireView().findViewById<AppCompatSpinner>(R.id.countrySpinner).selectedItemPosition]
            }

            return code
        }
        set(value) {
            // A null value, or one not in countryCodes, leaves the spinner and curCountryCode
            // unchanged.
            val position = countryCodes.indexOf(value)
            if (value != null && position >= 0) {
                curCountryCode = value
                requireView().findViewById<AppCompatSpinner>(R.id.countrySpinner).setSelection(position)
            }
        }

    var zipCode: String?
        get() {
            return requireView().findViewById<EditText>(R.id.zipcode).text.toString()
        }
        set(value){
            value?.let {
                // The value must parse as an Int, or toInt throws NumberFormatException. "01234"
                // parses to 1234 and is set as typed, with its leading zero; "00000" parses to 0
                // and leaves the field untouched.
                if (value.toInt() > 0) {
                    requireView().findViewById<EditText>(R.id.zipcode).setText(value.toString())
                }
            }
        }
}
