/*
 * Confirm/cancel dialog over a caller-supplied layout, with both button IDs supplied by the
 * caller. Presses go to the DialogResponseListener; without one, either button dismisses the
 * dialog.
 */
package com.obvitra.common.components

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import com.obvitra.R

class CustomConfirmDialog(var activity: Activity,
                          var layoutId: Int,
                          var confirmBtnId: Int,
                          var cancelBtnId: Int,
                          var listener: DialogResponseListener? = null): Dialog(activity, R.style.SD_CustomDialogTheme) {

    var confirmBtn: Button? = null
    var cancelBtn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(layoutId)
        // Buttons are looked up after setContentView. An ID missing from the layout leaves the
        // field null and that button unwired.
        confirmBtn = findViewById(confirmBtnId)
        cancelBtn = findViewById(cancelBtnId)
        confirmBtn?.let {btn ->
            btn.setOnClickListener {
                // A set listener takes over dismissal entirely.
                listener?.onDialogConfirm() ?: run { this.dismiss() }
            }
        }
        cancelBtn?.let {btn ->
            btn.setOnClickListener {
                listener?.onDialogCancel() ?: run { this.dismiss() }
            }
        }
    }
}
