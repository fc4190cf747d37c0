/*
 * Callback that receives the action ID mapped to a pressed dialog button.
 */
package com.obvitra.common.components

interface ActionDialogResponseListener {
    fun onAction(actionId: Int)
}
