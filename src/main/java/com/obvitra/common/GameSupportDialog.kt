/*
 * Support dialog that lets the user read FAQ pages or file a support case. The contact fields are
 * refilled from the logged-in user each time the dialog resumes and are checked locally for
 * emptiness. The form is then turned into a WebToCaseRequest and passed to GameSupportPresenter.
 * FAQ pages are pushed onto the dialog's own child back stack, and both the close icon and the
 * hardware back key pop that stack before dismissing the dialog.
 */
package com.obvitra.common

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import com.obvitra.R
import com.obvitra.common.data.WebToCaseRequest
import com.obvitra.user.UserController

class GameSupportDialog : DialogFragment() {

    /**
     * The presenter is built with this fragment at construction, before any view exists; the only
     * call into it here is from submitCase.
     */
    private val presenter = GameSupportPresenter(this)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //Apply the dialog's window animation
        dialog?.window?.attributes?.apply {
            // Set here because the dialog's window exists by this point; the style supplies the
            // window's enter and exit animations.
            windowAnimations = R.style.SD_DialogAnimation
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle must run before onCreateDialog builds the Dialog, otherwise this theme is not
        // applied.
        setStyle(STYLE_NORMAL, R.style.SD_WebDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_game_support_dialog, container, false)

        //Set up close button to deal with fragment back stack properly
        v.findViewById<ImageView>(R.id.close_button)?.setOnClickListener {
            // With an FAQ page open, close returns to the form instead of dismissing. For example,
            // one page pushed gives a count of 1, so the first tap pops it and the second tap
            // dismisses.
            if (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStackImmediate()
            } else {
                dismiss()
            }
        }

        //Submit case button
        v.findViewById<Button>(R.id.submit_btn)?.setOnClickListener {
            submitCase()
        }

        //Create array adapter for spinner
        val caseTypes = resources.getStringArray(R.array.gs_types)
        v.findViewById<AppCompatSpinner>(R.id.type_input_spinner)?.let { spinner ->
            spinner.adapter = ArrayAdapter(context!!, R.layout.sd_input_spinner, caseTypes)
        }

        return v
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Handle android back button anomaly
        dialog.setOnKeyListener { di, keyCode, event ->
            var consume = false
            // Acting only on ACTION_UP makes one press pop one page rather than reacting to both
            // down and up. On dismiss the key is left unconsumed, so default handling still runs.
            if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
                if (childFragmentManager.backStackEntryCount > 0) {
                    childFragmentManager.popBackStackImmediate()
                    consume = true
                } else {
                    dialog.dismiss()
                }
            }
            consume
        }

        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so any edits to name, email and phone are overwritten with the
        // user's details whenever the dialog returns to the foreground.
        refreshUI()
    }

    private fun refreshUI() {
        //Deal with faq buttons
        view!!.findViewById<Button>(R.id.gs_faq_gameplay_btn)?.let {
            it.setOnClickListener {
                loadFaqFragment()
            }
        }
        view!!.findViewById<Button>(R.id.gs_faq_rewards_btn)?.let {
            it.setOnClickListener {
                loadFaqFragment("faq_rewards_anchor")
            }
        }
        view!!.findViewById<Button>(R.id.gs_faq_deposit_btn)?.let {
            it.setOnClickListener {
                loadFaqFragment("faq_deposit_anchor")
            }
        }
        view!!.findViewById<Button>(R.id.gs_faq_account_btn)?.let {
            it.setOnClickListener {
                loadFaqFragment("faq_account_anchor")
            }
        }

        //Pre-populate the form for the user
        val user = UserController.instance.loggedInUser
        user?.let {
            view!!.findViewById<EditText>(R.id.contact_name_input)?.let {
                it.setText("${user.firstName} ${user.lastName}")
            }
            view!!.findViewById<EditText>(R.id.email_input)?.let {
                it.setText(user.email.toString())
            }
            view!!.findViewById<EditText>(R.id.phone_input)?.let {
                // A null phone becomes an empty field, which validateForm then flags as required.
                it.setText(user.phone ?: "")
            }
        }

        //Clear the spinner selection
        view!!.findViewById<AppCompatSpinner>(R.id.type_input_spinner)?.let {
            // Resets the spinner to no selection. validateForm does not check the type, and
            // getCaseRequest turns a null selectedItem into an empty string.
            it.setSelection(AdapterView.INVALID_POSITION)
        }
    }

    private fun getCaseRequest(): WebToCaseRequest {
        // Each field falls back to an empty string when its view or text is missing, so the
        // request never holds nulls.
        val contactName = view?.findViewById<EditText>(R.id.contact_name_input)?.text?.toString() ?: ""
        val contactEmail = view?.findViewById<EditText>(R.id.email_input)?.text?.toString() ?: ""
        val contactPhone = view?.findViewById<EditText>(R.id.phone_input)?.text?.toString() ?: ""
        val type = view?.findViewById<AppCompatSpinner>(R.id.type_input_spinner)?.selectedItem?.toString() ?: ""
        val description = view?.findViewById<EditText>(R.id.description_input)?.text?.toString() ?: ""

        return WebToCaseRequest(name = contactName, email = contactEmail,
            phone = contactPhone, type = type, description = description)
    }

    private fun validateForm(): Boolean {
        // Simple form validation: a missing field counts as empty
        var allRequiredFilled = true

        // Every check runs even after an earlier failure, so all empty fields show their errors at
        // once. Whitespace-only text counts as filled.
        if (view?.findViewById<EditText>(R.id.contact_name_input)?.text.isNullOrEmpty()) {
            view?.findViewById<EditText>(R.id.contact_name_input)?.error = "Name is required"
            allRequiredFilled = false
        }
        if (view?.findViewById<EditText>(R.id.email_input)?.text.isNullOrEmpty()) {
            view?.findViewById<EditText>(R.id.email_input)?.error = "Email is required"
            allRequiredFilled = false
        }
        if (view?.findViewById<EditText>(R.id.phone_input)?.text.isNullOrEmpty()) {
            view?.findViewById<EditText>(R.id.phone_input)?.error = "Phone is required"
            allRequiredFilled = false
        }
        if (view?.findViewById<EditText>(R.id.description_input)?.text.isNullOrEmpty()) {
            view?.findViewById<EditText>(R.id.description_input)?.error = "Description is required"
            allRequiredFilled = false
        }

        return allRequiredFilled
    }

    private fun submitCase() {
        if (validateForm()) {
            // Submission happens only when all four text fields are non-empty.
            presenter.submitWebToCase(getCaseRequest())
        }
    }

    private fun loadFaqFragment(anchorTag: String? = null) {
        // The container is made visible before commit, which only schedules the transaction. Each
        // call adds one back-stack entry, so opening two pages in a row takes two back presses to
        // return to the form.
        childFragmentManager.beginTransaction()?.let { ft ->
            ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
                .replace(R.id.faqs_fragment_container, GameSupportFaqFragment.newInstance(anchorTag),
                    GameSupportFaqFragment::class.toString())
                .addToBackStack(null)

            view!!.findViewById<LinearLayout>(R.id.faqs_fragment_container)?.let {
                it.visibility = View.VISIBLE
            }

            ft.commit()
        }
    }

    companion object {
        /**
         * Takes no arguments because the form fills itself from UserController.
         */
        fun newInstance() = GameSupportDialog()
    }
}
