/*
 * Receives confirm and cancel button presses from the confirm dialogs.
 */
package com.obvitra.common.components

interface DialogResponseListener {
    fun onDialogConfirm()

    fun onDialogCancel()
}
