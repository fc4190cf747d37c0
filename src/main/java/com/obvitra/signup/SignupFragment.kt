/*
 * Shared base for signup steps: it inflates the layout id passed in its arguments and implements
 * SignupView with toast errors and a progress spinner, leaving input reading and navigation to
 * subclasses.
 */
package com.obvitra.signup

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.obvitra.R

open class SignupFragment : Fragment(), SignupView {

    override fun getInputValue() : Any? {
        Log.e("SignupFragment", "getInputValue() not implemented by child")
        return null
    }

    override fun goToNext() {

    }

    companion object {

        val LAYOUT_ARG: String = "LAYOUT"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no arguments the elvis returns null from onCreateView, so no view is inflated.
        return inflater.inflate(arguments?.getInt(LAYOUT_ARG) ?: return null, container, false)
    }

    /**
     * Uses view!!, so calling it before onCreateView or after the view is destroyed throws; a
     * layout without progress_spinner is skipped by the safe call.
     */
    override fun showProgress() {
        Log.println(Log.DEBUG, "TEST", "Called show progress")
        this.view!!.findViewById<ProgressBar>(R.id.progress_spinner)?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        Log.println(Log.DEBUG, "TEST", "Called hide progress")
        this.view!!.findViewById<ProgressBar>(R.id.progress_spinner)?.visibility = View.GONE
    }

    override fun showError(msg: String) {
        Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show()
    }


}
