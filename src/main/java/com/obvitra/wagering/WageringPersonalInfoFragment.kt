/*
 * Collects the personal and address details for a wagering account, showing the logged-in user's
 * name and email and checking that required fields are filled. onCreateView wires the continue
 * button to the presenter's goToNext and the cancel button to a CancelFragment event on the
 * default EventBus. It also attaches blur checks to the required inputs and fills the states
 * spinner. The public methods read the form into a UserAccount or mark fields and the form with
 * errors, always acting on the current view.
 */
package com.obvitra.wagering

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.obvitra.R
import com.obvitra.user.UserController
import com.obvitra.wagering.data.models.UserAccount
import com.obvitra.wagering.events.CancelFragment
import org.greenrobot.eventbus.EventBus

class WageringPersonalInfoFragment : Fragment() {

    var presenter: WageringBasePresenter = WageringPersonalInfoPresenter(this)

    companion object {
        fun newInstance(): WageringPersonalInfoFragment {
            return WageringPersonalInfoFragment()
        }
    }

    // view ids of the text inputs that must not be left empty
    val requiredInputs = intArrayOf(R.id.soc_input, R.id.address_input_1, R.id.city_input, R.id.zip_code, R.id.phone_number)

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_wagering_personal_info, container, false)

        //populate account info
        val user = UserController.instance.loggedInUser
        // If no user is logged in, the name and email texts keep the layout's values.
        user?.let {
            view?.findViewById<TextView>(R.id.account_name_txt)?.text = "${it.firstName} ${it.lastName}"
            view?.findViewById<TextView>(R.id.account_email_txt)?.text = it.email
        }

        //click handlers
        view?.findViewById<Button>(R.id.continue_btn)?.setOnClickListener {
            presenter.goToNext()
        }
        view?.findViewById<Button>(R.id.cancel_btn)?.setOnClickListener {
            EventBus.getDefault().post(CancelFragment())
        }

        //field validation
        for (inputId in requiredInputs) {
            view?.findViewById<EditText?>(inputId)?.let {
                it.setOnFocusChangeListener { view, hasFocus ->
                    if (!hasFocus) {
                        if ((view as EditText).text?.length ?: 0 == 0) {
                            view?.error = "Required"
                        }
                    }
                }
            }
        }

        //populate states dropdown
        val statesList = resources.getStringArray(R.array.states) // Getting the array items
        view?.findViewById<AppCompatSpinner?>(R.id.state_input_spinner)?.let {
            // context!! is non-null here because onCreateView only runs while the fragment is
            // attached.
            it.adapter = ArrayAdapter(context!!, R.layout.wagering_states_spinner, statesList)
        }

        return view
    }

    fun validateInput(): Boolean {
        var valid = true
        // Every field is checked without stopping early, so all empty ones are marked at once; a
        // missing view counts as empty and makes the result false.
        for (inputId in requiredInputs) {
            val input = view?.findViewById<EditText?>(inputId)

            if ((input?.text?.length ?: 0) == 0) {
                valid = false
                setErrorOnField(inputId, "Required")
            }

        }

        return valid
    }

    fun getInputValues(): UserAccount {
        val user = UserController.instance.loggedInUser
        // The names come from the logged-in user rather than the form and are null without one;
        // the other values are null if the view is gone.
        var firstName = user?.firstName
        var lastName = UserController.instance.loggedInUser?.lastName
        val soc = view?.findViewById<EditText>(R.id.soc_input)?.text?.toString()
        val addrLine1 = view?.findViewById<EditText>(R.id.address_input_1)?.text?.toString()
        val addrLine2 = view?.findViewById<EditText>(R.id.address_input_2)?.text?.toString()
        val city = view?.findViewById<EditText>(R.id.city_input)?.text?.toString()
        val state = view?.findViewById<AppCompatSpinner>(R.id.state_input_spinner)?.selectedItem?.toString()
        val zip = view?.findViewById<EditText>(R.id.zip_code)?.text?.toString()
        val phoneNumber = view?.findViewById<EditText?>(R.id.phone_number)?.text?.toString()

        return UserAccount(soc, firstName, lastName, addrLine1, addrLine2, city, state, zip, phoneNumber)
    }

    fun setErrorOnField(viewId: Int, errorMsg: String) {
        view?.findViewById<EditText?>(viewId)?.error = errorMsg
    }

    fun setFormError(msg: String) {
        view?.findViewById<TextView?>(R.id.error_txt)?.text = msg
        view?.findViewById<TextView?>(R.id.error_txt)?.visibility = View.VISIBLE
    }

}
