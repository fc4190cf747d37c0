/*
 * Sets an error on an EditText found by id, and silently skips a missing view.
 */
package com.obvitra.wagering

import android.widget.EditText

import androidx.fragment.app.Fragment

open class WageringBaseFragment : Fragment() {

    fun setErrorOnField(viewId: Int, errorMsg: String) {
        view?.findViewById<EditText>(viewId)?.apply { error = errorMsg }
    }
}
