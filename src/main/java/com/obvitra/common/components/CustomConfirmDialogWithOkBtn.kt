/*
 * Single-button variant of CustomConfirmDialog. Only the confirm button is looked up and wired, so
 * nothing here calls the listener's onDialogCancel.
 */
package com.obvitra.common.components

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import com.obvitra.R

class CustomConfirmDialogWithOkBtn(var activity: Activity,
                          var layoutId: Int,
                          var confirmBtnId: Int,
                          var listener: DialogResponseListener? = null): Dialog(activity, R.style.SD_CustomDialogTheme) {

    var confirmBtn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(layoutId)
        confirmBtn = findViewById(confirmBtnId)
        confirmBtn?.let {btn ->
            btn.setOnClickListener {
                // Without a listener the button simply dismisses the dialog. With one, closing the
                // dialog is the listener's job.
                listener?.onDialogConfirm() ?: run { this.dismiss() }
            }
        }
    }
}
