// Stand-in for com.kongzue.dialog.v2.TipDialog of Kongzue's DialogV2 library (served by no registry):
// a short tip with an icon for its kind that closes itself.
package com.kongzue.dialog.v2

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog

object TipDialog {
    /** type: 0 warning, 1 error, 2 done; howLong: 0 short (2 s), 1 long (3.5 s). */
    fun show(context: Context?, tip: String, howLong: Int, type: Int) {
        context ?: return
        val icon = when (type) {
            0 -> android.R.drawable.ic_dialog_alert
            1 -> android.R.drawable.ic_delete
            else -> android.R.drawable.checkbox_on_background
        }
        val dialog = AlertDialog.Builder(context, DialogSettings.alertTheme(DialogSettings.tip_theme))
            .setIcon(icon)
            .setTitle(tip)
            .show()
        Handler(Looper.getMainLooper()).postDelayed({ dialog.dismiss() }, if (howLong == 1) 3500L else 2000L)
    }
}
