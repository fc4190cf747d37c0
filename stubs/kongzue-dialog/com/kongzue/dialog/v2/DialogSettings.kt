// Stand-in for com.kongzue.dialog.v2.DialogSettings of Kongzue's DialogV2 library (served by no registry):
// the global dialog settings the app sets once at start.
package com.kongzue.dialog.v2

object DialogSettings {
    /** Look of the dialogs: 0 material, 1 kongzue, 2 iOS. This stand-in draws every one as a material alert. */
    var style = 0

    /** Theme of WaitDialog and TipDialog: 0 light, 1 dark. */
    var tip_theme = 1

    /** Theme of SelectDialog: 0 light, 1 dark. */
    var dialog_theme = 0

    /** Blurred dialog background; this stand-in draws a plain one. */
    var use_blur = true

    internal fun alertTheme(theme: Int) =
        if (theme == 0) androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
        else androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
}
