// Stand-in for com.kongzue.dialog.v2.WaitDialog of Kongzue's DialogV2 library (served by no registry):
// one modal "please wait" dialog at a time, a spinner beside a short text.
package com.kongzue.dialog.v2

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

object WaitDialog {
    private var dialog: AlertDialog? = null

    /** Shows tip with a spinner until dismiss(), replacing a wait dialog already showing. */
    fun show(context: Context?, tip: String) {
        dismiss()
        context ?: return
        val builder = AlertDialog.Builder(context, DialogSettings.alertTheme(DialogSettings.tip_theme))
        val themed = builder.context
        val pad = (24 * themed.resources.displayMetrics.density).toInt()
        val box = LinearLayout(themed).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(ProgressBar(themed))
            addView(TextView(themed).apply {
                text = tip
                setPadding(pad, 0, 0, 0)
            })
        }
        dialog = builder.setView(box).setCancelable(false).show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
