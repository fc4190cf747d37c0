/*
 * Collects the signup step's name, street address, city, state and phone. It keeps no copy of
 * these values: each property reads and writes its widget directly. On a newly created view,
 * onResume copies the activity's stored user into those widgets and puts the stored zip code into
 * a label. The Next button runs SignupInformationPresenter.validateInput, which reads the same
 * properties. If that passes, goToNext writes every field back into the activity's SignupPresenter
 * and moves to the promo code step for returning users or to the account creation step for
 * everyone else.
 */
package com.obvitra.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import com.obvitra.R

class SignupInformationFragment: SignupFragment() {

    companion object {
        /**
         * The only argument is the layout id, stored under SignupFragment.LAYOUT_ARG so the
         * fragment can be rebuilt from its arguments bundle.
         */
        fun newInstance(): SignupInformationFragment {
            val args = Bundle().apply {
                putInt(SignupFragment.LAYOUT_ARG, R.layout.fragment_signup_information)
            }

            return SignupInformationFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * The presenter gets this fragment and reads its view-backed properties only when
     * validateInput runs, so it must not be called before the view exists.
     */
    var presenter: SignupBasePresenter = SignupInformationPresenter(this)

    /** True for a new view without saved widget state; onResume then fills it from the stored user once. */
    private var fillFromUser = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view may be null, so each lookup below uses a safe call.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        fillFromUser = savedInstanceState == null
        view?.findViewById<Button>(R.id.next)?.setOnClickListener{
            goToNext()
        }

        // Configure the state spinner with available states
        val stateOptions = resources.getStringArray(R.array.states)
        // The adapter lists R.array.states, the same array the state setter searches, so a
        // string's index in that array is its spinner position.
        val stateSpinner = view?.findViewById<AppCompatSpinner>(R.id.state_input_spinner)
        stateSpinner?.adapter =
            ArrayAdapter(requireContext(), R.layout.wagering_states_spinner, stateOptions)

        return view
    }

    /**
     * Fills a new view's fields from the stored user, so going back to this step shows what was
     * saved before; text typed into a kept or restored view stays.
     */
    override fun onResume() {
        super.onResume()

        val activity = requireActivity() as SignupActivity
        if (fillFromUser) {
            // The flag is cleared first, so later resumes of the same view skip this block until
            // onCreateView sets it again for a new view.
            fillFromUser = false
            firstName = activity.presenter.user.firstName ?: ""
            lastName = activity.presenter.user.lastName ?: ""
            address1 = activity.presenter.user.location.address1 ?: ""
            address2 = activity.presenter.user.location.address2 ?: ""
            city = activity.presenter.user.location.city ?: ""
            // A stored state only changes the spinner if it appears in R.array.states.
            state = activity.presenter.user.location.state ?: ""
            phone = activity.presenter.user.phone ?: ""
        }

        val zipLabel = requireView().findViewById<TextView>(R.id.zip_label)
        zipLabel?.let {
            // The zip code comes from the location step and is only shown here, not edited.
            it.text = getString(R.string.information_zip_txt, activity.presenter.user.location.zipCode)
        }
    }

    override fun goToNext() {
        // validateInput reads the same widgets and shows its own error, so a failed check just
        // returns without storing anything.
        if (presenter.validateInput()){
            val activity = requireActivity() as SignupActivity
            activity.presenter.setUserFirstName(firstName)
            activity.presenter.setUserLastName(lastName)
            activity.presenter.setUserAddress1(address1)
            activity.presenter.setUserAddress2(address2)
            activity.presenter.setUserCity(city)
            activity.presenter.setUserState(state)
            activity.presenter.setUserPhone(phone)

            // Both branches store the same fields first; only the next screen differs.
            if (activity.isReturningUser()){
                activity.loadNextFragment(SignupPromoCodeFragment.newInstance())
            } else {
                activity.loadNextFragment(SignupCreateAccountFragment.newInstance())
            }
        }
    }

    /**
     * Every property below goes through requireView(), so it throws IllegalStateException if read
     * or set while the fragment has no view.
     */
    var firstName: String
        get() = requireView().findViewById<EditText>(R.id.firstName)?.text.toString()
        set(value) {
            requireView().findViewById<EditText>(R.id.firstName)?.let {
                it.setText(value)
            }
        }

    var lastName: String
        get() = requireView().findViewById<EditText>(R.id.lastName)?.text.toString()
        set(value) {
            requireView().findViewById<EditText>(R.id.lastName)?.let {
                it.setText(value)
            }
        }

    var address1: String
        get() = requireView().findViewById<EditText>(R.id.address_input_1)?.text.toString()
        set(value) {
            requireView().findViewById<EditText>(R.id.address_input_1)?.let {
                it.setText(value)
            }
        }

    var address2: String
        get() = requireView().findViewById<EditText>(R.id.address_input_2)?.text.toString()
        set(value) {
            requireView().findViewById<EditText>(R.id.address_input_2)?.let {
                it.setText(value)
            }
        }

    var city: String
        get() = requireView().findViewById<EditText>(R.id.city_input)?.text.toString()
        set(value) {
            requireView().findViewById<EditText>(R.id.city_input)?.let {
                it.setText(value)
            }
        }

    var state: String
        get() {
            val stateSpinner = requireView().findViewById<AppCompatSpinner>(R.id.state_input_spinner)
            return stateSpinner?.selectedItem.toString()
        }
        set(value) {
            val stateOptions = resources.getStringArray(R.array.states)
            // If the value is not in the array, indexOf gives -1 and the spinner keeps its current
            // selection.
            val position = stateOptions.indexOf(value)
            if (position >= 0) {
                val stateSpinner = requireView().findViewById<AppCompatSpinner>(R.id.state_input_spinner)
                stateSpinner?.setSelection(position)
            }
        }

    var phone: String
        get() = requireView().findViewById<EditText>(R.id.phone_input)?.text.toString()
        set(value) {
            requireView().findViewById<EditText>(R.id.phone_input)?.let {
                it.setText(value)
            }
        }
}
