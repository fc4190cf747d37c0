// Stand-in for com.kongzue.dialog.v2.SelectDialog of Kongzue's DialogV2 library (served by no registry):
// a question with an OK and a cancel button.
package com.kongzue.dialog.v2

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

object SelectDialog {
    fun show(
        context: Context?, title: String, message: String,
        okButton: String, onOk: DialogInterface.OnClickListener,
        cancelButton: String, onCancel: DialogInterface.OnClickListener
    ) {
        context ?: return
        AlertDialog.Builder(context, DialogSettings.alertTheme(DialogSettings.dialog_theme))
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(okButton, onOk)
            .setNegativeButton(cancelButton, onCancel)
            .show()
    }
}
