/*
 * Shows a generic confirm dialog from the dialog_confirm_generic layout. It fills in the title,
 * optional secondary text and button label, and passes button presses to a DialogResponseListener.
 * With no listener, either button just dismisses the dialog, and the cancel button appears only
 * when showCancel is true.
 */
package com.obvitra.common.components

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.obvitra.R

class ConfirmDialog(var activity: Activity,
                    var titleText: String,
                    var secondaryTxt: String?,
                    var confirmBtnTxt: String?,
                    var listener: DialogResponseListener? = null,
                    var showCancel: Boolean = false): Dialog(activity, R.style.SD_CustomDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm_generic)
        findViewById<TextView>(R.id.title_txt)?.text = this.titleText

        // Titles of up to 15 characters get 18sp and longer ones get 14sp. For example, a
        // 20-character title falls to the else branch and is drawn at 14sp.
        when (titleText.length) {
            in 0..15 -> {
                findViewById<TextView>(R.id.title_txt)?.setTextSize(TypedValue.COMPLEX_UNIT_SP,18f)
            }
            else -> {
                findViewById<TextView>(R.id.title_txt)?.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
            }
        }
        // A null secondary or button text leaves whatever text the layout already holds.
        secondaryTxt?.let { secondary ->
            findViewById<TextView>(R.id.secondary_txt)?.text = secondary
        }
        confirmBtnTxt?.let { confirm ->
            findViewById<Button>(R.id.confirm_btn)?.text = confirm
        }
        findViewById<Button>(R.id.confirm_btn)?.setOnClickListener {
            // When a listener is set, it alone decides whether to dismiss, because the dialog does
            // not close itself.
            listener?.onDialogConfirm() ?: run { this.dismiss() }
        }
        if (showCancel) {
            findViewById<Button>(R.id.cancel_btn)?.visibility = LinearLayout.VISIBLE
            findViewById<Button>(R.id.cancel_btn)?.setOnClickListener {
                listener?.onDialogCancel() ?: run { this.dismiss() }
            }
        } else {
            findViewById<Button>(R.id.cancel_btn)?.visibility = LinearLayout.GONE
        }
    }
}
