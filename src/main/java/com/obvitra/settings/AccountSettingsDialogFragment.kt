/*
 * Shows the logged-in user's account settings in a dialog: stable name, first and last name,
 * email, and wagering-account contact details (address, state, zip code, phone). onCreateView
 * inflates the layout and fills the state spinner. onResume then calls refreshUI, which binds the
 * buttons and copies user fields from UserController, and registers an EventBus subscriber that
 * onPause unregisters. Each of the two inline editors reads values from the form, validates them
 * and passes them to the presenter. Almost every helper dereferences view with !!, so they may run
 * only while the fragment's view exists.
 */
package com.obvitra.settings

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import com.obvitra.R
import com.obvitra.api.Auth0Api
import com.obvitra.common.Validation
import com.obvitra.settings.subscribers.AccountSettingsSubscriber
import com.obvitra.user.UserController
import com.obvitra.user.data.models.Location
import com.obvitra.user.data.models.User

import org.greenrobot.eventbus.EventBus

class AccountSettingsDialogFragment: DialogFragment() {
    /**
     * This subscriber is registered in onResume and unregistered in onPause, so it gets events
     * only while the dialog is resumed.
     */
    private var accountSettingsSubscriber = AccountSettingsSubscriber(this)
    /**
     * Stable-name saves and contact-info saves both go through this presenter, which is given a
     * reference to this fragment.
     */
    private val presenter = AccountSetttingsPresenter(this)

    companion object {
        // Takes no arguments and uses the empty constructor, so the fragment carries no bundle
        // state.
        fun newInstance(): AccountSettingsDialogFragment {
            return AccountSettingsDialogFragment()
        }
    }

    /**
     * Activity controller parent has created
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog is built in onCreateDialog before this callback runs, so dialog!! holds when
        // the fragment is shown as a dialog.
        dialog!!.window?.attributes?.windowAnimations = R.style.SD_DialogAnimation
    }

    /**
     * Fragment has been created
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only if it is called before the dialog is created, which is why it
        // runs in onCreate.
        setStyle(STYLE_NORMAL, R.style.SD_WebDialogTheme)
    }

    /**
     * Fragment has been created and the view hierarchy associated with it
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_account_settings_dialog, container, false)
        // setState looks up indices in this same states array, so the spinner's item order and
        // that lookup must stay in step.
        val items  = resources.getStringArray(R.array.states)
        view?.findViewById<AppCompatSpinner>(R.id.state_input_spinner)?.apply {
            adapter = ArrayAdapter(this@AccountSettingsDialogFragment.context!!, R.layout.wagering_states_spinner, items)
        }
        return view
    }

    /**
     * Fragment is in resumed state
     */
    override fun onResume() {
        super.onResume()
        refreshUI()
        // Registering comes after refreshUI and pairs with unregister in onPause; EventBus throws
        // if the same subscriber is registered twice, which this pairing avoids.
        EventBus.getDefault().register(accountSettingsSubscriber)
    }

    /**
     * Fragment is in pause state
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(accountSettingsSubscriber)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature has to be requested before the dialog's content is set, so it is done
        // right after creation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    private fun setState(value: String?) {
        val states = resources.getStringArray(R.array.states)
        // indexOf returns -1 for a null or unlisted state, for example a code missing from the
        // array, and the spinner then keeps its current selection.
        var index = states.indexOf(value)
        if (index < 0) {
            return;
        }
        view!!.apply {
            val spinner = findViewById<AppCompatSpinner>(R.id.state_input_spinner)
            spinner?.setSelection(index)
        }
    }

    /**
     * Runs on every resume. setOnClickListener replaces the earlier handler, so listeners don't
     * pile up, but the four text fields are overwritten and unsaved edits in them are lost.
     */
    public fun refreshUI() {
        view!!.let { v ->
            v.findViewById<TextView>(R.id.rename_stable_btn)?.setOnClickListener {
                showStableNameEditor()
            }
            v.findViewById<TextView>(R.id.edit_contact_info_btn)?.setOnClickListener {
                showUserInfoEditor()
            }
            // With no logged-in user the fields keep whatever text they already hold.
            UserController.getInstance().loggedInUser?.let {
                v.findViewById<EditText>(R.id.stable_name_input)?.setText(it.stableName)
                v.findViewById<EditText>(R.id.first_name_input)?.setText(it.firstName)
                v.findViewById<EditText>(R.id.last_name_input)?.setText(it.lastName)
                v.findViewById<EditText>(R.id.email_input)?.setText(it.email)
            }
            v.findViewById<ImageView>(R.id.close_button)?.setOnClickListener {
                dismiss()
            }
            v.findViewById<TextView>(R.id.reset_password_btn)?.setOnClickListener {
                // Reads the email at click time; nothing on screen changes here after the reset
                // request.
                UserController.getInstance().loggedInUser?.let { user ->
                    Auth0Api.resetPassword(user.email)
                }
            }
        }
    }

    private fun isStableNameValid(): Boolean {
        var nameValid = true
        view!!.apply {
            val stableName = findViewById<EditText>(R.id.stable_name_input)?.text?.toString()
            // Only blank text fails, for example "   ". A null result, when the input view isn't
            // found, counts as valid.
            if (stableName != null && stableName.isBlank()) {
                findViewById<EditText>(R.id.stable_name_input)?.error = "Stable name is required"
                nameValid = false
            }
        }
        return nameValid
    }

    private fun showStableNameEditor() {
        view!!.apply {
            findViewById<TextView>(R.id.rename_stable_btn)?.visibility = View.GONE
            findViewById<View>(R.id.stable_name_edit)?.visibility = View.VISIBLE
            // enable input
            findViewById<EditText>(R.id.stable_name_input)?.isEnabled = true
            findViewById<Button>(R.id.stable_name_cancel_btn)?.setOnClickListener {
                // Cancelling restores the stored stable name and clears any validation error
                // before closing the editor.
                findViewById<EditText>(R.id.stable_name_input)?.setText(UserController.getInstance().loggedInUser?.stableName)
                findViewById<EditText>(R.id.stable_name_input)?.error = null
                hideStableNameEditor()
            }
            // Save starts disabled each time the editor opens, and the switch is reset below, so
            // the user must turn on acceptChange again before saving.
            findViewById<Button>(R.id.stable_name_save_btn)?.isEnabled = false
            findViewById<Button>(R.id.stable_name_save_btn)?.setOnClickListener {
                if (isStableNameValid()) {
                    // The editor stays open here; this handler never calls hideStableNameEditor.
                    presenter.updateStableName(findViewById<EditText>(R.id.stable_name_input)?.text?.toString())
                }
            }
            findViewById<SwitchCompat>(R.id.acceptChange)?.isChecked = false
            findViewById<SwitchCompat>(R.id.acceptChange)?.setOnCheckedChangeListener { _, isChecked ->
                // enable / disable button
                findViewById<Button>(R.id.stable_name_save_btn)?.isEnabled = isChecked
            }
        }
    }

    private fun getUserLocation(): Location {
        val location = Location()
        view!!.apply {
            location.address1 = findViewById<EditText>(R.id.address_input_1)?.text?.toString()
            location.address2 = findViewById<EditText>(R.id.address_input_2)?.text?.toString()
            location.city = findViewById<EditText>(R.id.city_input)?.text?.toString()
            // The state comes from the spinner's selected item, so it is an entry from
            // R.array.states rather than free text.
            location.state = findViewById<AppCompatSpinner>(R.id.state_input_spinner)?.selectedItem?.toString()
            location.zipCode = findViewById<EditText>(R.id.zip_code_input)?.text?.toString()
        }
        return location
    }

    private fun isLocationValid(location: Location): Boolean {
        view!!.apply {
            if (location.address1.isNullOrBlank()) {
                findViewById<EditText>(R.id.address_input_1)?.error = "Address is required"
            } else if (location.city.isNullOrBlank()) {
                findViewById<EditText>(R.id.city_input)?.error = "City is required"
            } else if (location.zipCode.isNullOrBlank()) {
                findViewById<EditText>(R.id.zip_code_input)?.error = "Zip code is required"
            } else {
                return true
            }
        }
        return false
    }

    /**
     * A field counts as changed only when the stored value is non-null and differs from the form.
     * For example, stored "Ann" against form "Anne" gives true, while a stored null email never
     * counts. Returns false when nobody is logged in.
     */
    public fun hasUserAccountChange(updatedUser: User): Boolean {
        var hasChanged = false

        UserController.getInstance().loggedInUser?.let {
            hasChanged = it.firstName.let { value -> value != null && value != updatedUser.firstName }
                    || it.lastName.let { value -> value != null && value != updatedUser.lastName }
                    || it.email.let { value -> value != null && value != updatedUser.email }
        }
        return hasChanged
    }

    /**
     * Check if any change has been made
     */
    public fun hasWageringAccountChange(updatedUser: User): Boolean {
        var hasChanged = false

        UserController.getInstance().userWageringAccount?.let {
            val demographics = it.demographics
            // Uses the same rule across eight demographic fields. If demographics is null, every
            // value is null and the result is false. For example, stored addressLine2 null with
            // form "Apt 4" is not a change.
            hasChanged = demographics?.firstName.let { value -> value != null && value != updatedUser.firstName }
                    || demographics?.lastName.let { value -> value != null && value != updatedUser.lastName }
                    || demographics?.addressLine1.let { value -> value != null && value != updatedUser.location?.address1 }
                    || demographics?.addressLine2.let { value -> value != null && value != updatedUser.location?.address2 }
                    || demographics?.city.let { value -> value != null && value != updatedUser.location?.city }
                    || demographics?.state.let { value -> value != null && value != updatedUser.location?.state }
                    || demographics?.postalCode.let { value -> value != null && value != updatedUser.location?.zipCode }
                    || demographics?.phoneNumber.let { value -> value != null && value != updatedUser.phone }
        }

        return hasChanged
    }

    /**
     * Reverses showStableNameEditor: it hides the edit row, shows the rename button again and
     * disables the input.
     */
    public fun hideStableNameEditor() {
        view!!.apply {
            findViewById<View>(R.id.stable_name_edit)?.visibility = View.GONE
            findViewById<TextView>(R.id.rename_stable_btn)?.visibility = View.VISIBLE
            // disable input
            findViewById<EditText>(R.id.stable_name_input)?.isEnabled = false
        }
    }

    /**
     * Leaves the screen as the cancel handler in showUserInfoEditor does, with all three top
     * inputs disabled.
     */
    public fun hideUserInfoEditor() {
        // show btn + hide cancel / save etc.
        view!!.apply {
            findViewById<TextView>(R.id.edit_contact_info_btn)?.visibility = View.VISIBLE
            findViewById<View>(R.id.edit_info_more_container)?.visibility = View.GONE
            findViewById<Button>(R.id.contact_info_save_btn)?.visibility = View.GONE
            findViewById<Button>(R.id.contact_info_cancel_btn)?.visibility = View.GONE
            // disable editing
            findViewById<EditText>(R.id.first_name_input)?.isEnabled = false
            findViewById<EditText>(R.id.last_name_input)?.isEnabled = false
            findViewById<EditText>(R.id.email_input)?.isEnabled = false
        }
    }

    /**
     * Builds a fresh User from the form on each call. stableName is not set, and location always
     * comes from getUserLocation.
     */
    public fun getUserInfo(): User {
        val user = User()

        user.apply {
            view!!.apply {
                user.email = (findViewById<EditText>(R.id.email_input))?.text?.toString()
                user.firstName = (findViewById<EditText>(R.id.first_name_input))?.text?.toString()
                user.lastName = (findViewById<EditText>(R.id.last_name_input))?.text?.toString()
                user.phone = (findViewById<EditText>(R.id.phone_input))?.text?.toString()
                user.location = getUserLocation()
            }
        }

        return user
    }

    /**
     * Validate user info
     */
    public fun isUserInfoValid(userInfo: User): Boolean {
        var isValid = true
        view!!.apply {
            if (userInfo.firstName.isNullOrBlank()) {
                findViewById<EditText>(R.id.first_name_input)?.error = "First name is required"
                isValid = false
            }
            if (userInfo.lastName.isNullOrBlank()) {
                findViewById<EditText>(R.id.last_name_input)?.error = "Last name is required"
                isValid = false
            }
            if (userInfo.phone.isNullOrBlank()) {
                findViewById<EditText>(R.id.phone_input)?.error = "Phone number is required"
                isValid = false
            }
            // A null email is checked as an empty string, so it fails validation.
            if (!Validation.isValidEmail(userInfo.email ?: "")) {
                findViewById<EditText>(R.id.email_input)?.error = "Valid email required"
                isValid = false
            }
            // Location is checked only after name, phone and email all pass, so address errors
            // show up only once those are fine. getUserInfo always sets location, so the !! holds
            // for Users built there.
            if (isValid) {
                isValid = isLocationValid(userInfo.location!!);
            }
        }
        return isValid
    }

    /**
     * Show save / cancel buttons for editing user info
     */
    private fun showUserInfoEditor() {
        // hide btn + show cancel / save etc.
        view!!.apply {
            findViewById<TextView>(R.id.edit_contact_info_btn)?.visibility = View.GONE
            findViewById<View>(R.id.edit_info_more_container)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.contact_info_save_btn)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.contact_info_cancel_btn)?.visibility = View.VISIBLE
            // disable name
            findViewById<EditText>(R.id.first_name_input)?.isEnabled = false
            findViewById<EditText>(R.id.last_name_input)?.isEnabled = false
            findViewById<EditText>(R.id.email_input)?.isEnabled = true
            // update fields
            UserController.getInstance().userWageringAccount?.let {
                findViewById<EditText>(R.id.address_input_1)?.setText(it.demographics?.addressLine1)
                findViewById<EditText>(R.id.address_input_2)?.setText(it.demographics?.addressLine2)
                findViewById<EditText>(R.id.city_input)?.setText(it.demographics?.city)
                findViewById<EditText>(R.id.zip_code_input)?.setText(it.demographics?.postalCode)
                findViewById<EditText>(R.id.phone_input)?.setText(it.demographics?.phoneNumber)
                setState(it.demographics?.state)
            }
            // cancel button
            findViewById<Button>(R.id.contact_info_cancel_btn)?.setOnClickListener {
                findViewById<View>(R.id.edit_info_more_container)?.visibility = View.GONE
                findViewById<Button>(R.id.contact_info_save_btn)?.visibility = View.GONE
                findViewById<Button>(R.id.contact_info_cancel_btn)?.visibility = View.GONE
                // show btn + hide cancel / save etc.
                findViewById<TextView>(R.id.edit_contact_info_btn)?.visibility = View.VISIBLE
                // disable name
                findViewById<EditText>(R.id.first_name_input)?.isEnabled = false
                findViewById<EditText>(R.id.last_name_input)?.isEnabled = false
                findViewById<EditText>(R.id.email_input)?.isEnabled = false
            }
            // save button
            findViewById<Button>(R.id.contact_info_save_btn)?.setOnClickListener {
                val userInfo = getUserInfo()
                if (isUserInfoValid(userInfo)) {
                    // A user-account change takes precedence. If both kinds changed, for example
                    // email and city, only updateUserAccount is called from here, and with no
                    // change nothing is sent.
                    if (hasUserAccountChange(userInfo)) {
                        presenter.updateUserAccount(userInfo)
                    } else if (hasWageringAccountChange(userInfo)) {
                        presenter.updateWageringAccount(userInfo)
                    }
                }
            }
        }
    }
}
