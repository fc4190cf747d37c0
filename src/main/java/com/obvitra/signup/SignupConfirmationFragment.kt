/*
 * Final signup step. It hides the Up arrow and disables the home button, and its start_playing
 * button passes the activity to UserController to go to the lobby.
 */
package com.obvitra.signup

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.obvitra.R
import com.obvitra.user.UserController

class SignupConfirmationFragment : SignupFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = super.onCreateView(inflater, container, savedInstanceState)

        view?.findViewById<Button>(R.id.start_playing)?.setOnClickListener {
            goToTracks()
        }

        // The action bar belongs to the shared SignupActivity, so these changes apply to that
        // activity after this step as well.
        val currentActivity = activity as SignupActivity
        val actionBar = currentActivity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setHomeButtonEnabled(false)

        return view
    }

    private fun goToTracks() {
        UserController.instance.goToLobby(activity as Activity)
    }

    companion object {
        fun newInstance(): SignupConfirmationFragment {
            val fragment = SignupConfirmationFragment()
            val args = Bundle()
            args.putInt(LAYOUT_ARG, R.layout.fragment_signup_confirmation)
            fragment.arguments = args
            return fragment
        }
    }
}
