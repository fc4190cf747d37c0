/*
 * Shows the SSN entry dialog for claiming winnings. An SSNWatcher reports validity back through
 * onChangedValidity, which is the only path that enables the claim button. A claim passes the
 * dash-free input to WageringSSNPresenter, which later calls showSuccess or showError. Each of
 * those opens a ConfirmDialog that reports back to this class, and confirming either one closes
 * the SSN dialog too.
 */
package com.obvitra.wagering

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.obvitra.R
import com.obvitra.common.components.ConfirmDialog
import com.obvitra.common.components.DialogResponseListener
import com.obvitra.wagering.utils.SSNWatcher
import com.obvitra.wagering.utils.ValidSSNListener

class WageringSSNDialog : DialogFragment(), ValidSSNListener, DialogResponseListener {
    private var successDialog: ConfirmDialog? = null
    private var errorDialog: ConfirmDialog? = null
    private val presenter = WageringSSNPresenter(this)

    companion object {
        //Factory method for a new dialog
        fun newInstance() = WageringSSNDialog()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog window exists by this point, so its animation style can be set on the window
        // attributes.
        dialog?.window?.attributes?.windowAnimations = R.style.SD_DialogAnimation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate so it is in place before onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SD_WebDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_wagering_ssn_dialog, container, false)
        val claimButton = v.findViewById<Button>(R.id.claim_winnings_btn)
        // The button starts disabled and stays that way until the watcher reports a valid number.
        claimButton?.isEnabled = false

        v.findViewById<EditText>(R.id.ssn_input)?.addTextChangedListener(
            SSNWatcher(this)
        )

        //Listeners for Close button, cancel button, and claim winnings button.
        v.findViewById<ImageView>(R.id.close_button)?.setOnClickListener {
            dismiss()
        }

        v.findViewById<Button>(R.id.cancel_btn)?.setOnClickListener {
            dismiss()
        }
        claimButton?.setOnClickListener {
            presenter.setSSN(getSSN())
        }
        return v
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onChangedValidity(valid: Boolean) {
        // This uses view!!, so it must only run while the fragment's view exists.
        view!!.findViewById<Button>(R.id.claim_winnings_btn)?.isEnabled = valid
    }

    override fun onDialogConfirm() {
        // Success is checked first, so if both dialogs were showing, only the success dialog is
        // dismissed. The SSN dialog closes either way.
        if (successDialog?.isShowing == true) {
            successDialog?.dismiss()
        } else if (errorDialog?.isShowing == true) {
            errorDialog?.dismiss()
        }
        dismiss()
    }

    override fun onDialogCancel() {
        dismiss()
    }

    fun getSSN(): String? {
        // Dashes are stripped before sending, so 123-45-6789 becomes 123456789. If the field is
        // not found, the result is null.
        return view!!.findViewById<EditText>(R.id.ssn_input)?.text?.toString()?.replace("-", "")
    }

    fun showSuccess() {
        successDialog = ConfirmDialog(
            activity ?: return, "Success!",
            "Check your account shortly to claim your winnings!",
            "OK", this@WageringSSNDialog
        )
        successDialog?.show()
    }

    fun showError() {
        errorDialog =
            ConfirmDialog(
                activity ?: return, "Sorry!",
                "Unable to update your Social Security Number at this time. Please try again.",
                "Close", this@WageringSSNDialog
            )
        errorDialog?.show()
    }
}
