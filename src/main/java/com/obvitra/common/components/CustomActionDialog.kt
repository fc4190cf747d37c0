/*
 * Dialog over a caller-supplied layout where each registered button ID reports its own action ID
 * to an ActionDialogResponseListener.
 */
package com.obvitra.common.components

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import com.obvitra.R
import java.util.ArrayList

class CustomActionDialog(var activity: Activity,
                         var layoutId: Int,
                         var listener: ActionDialogResponseListener?): Dialog(activity, R.style.SD_CustomDialogTheme) {

    /**
     * Holds pairs of button view ID and action ID, which onCreate reads once.
     */
    private val actionBtns = ArrayList<Pair<Int,Int>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(layoutId)
        for (action in actionBtns) {
            // A button ID missing from the layout is skipped. Pressing a wired button does not
            // dismiss the dialog.
            findViewById<Button>(action.first)?.setOnClickListener {
                listener?.onAction(action.second)
            }
        }
    }

    /**
     * Call this before the dialog is first created, since onCreate wires only the pairs present at
     * that point. Returns this so calls can be chained.
     */
    fun setActionButton(btnId: Int, actionId: Int): CustomActionDialog {
        actionBtns.add(Pair(btnId,actionId))
        return this
    }

}
