/*
 * Shows the returning-user screen of signup, whose only action is a next button that moves the
 * signup activity on to the location step.
 */
package com.obvitra.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.obvitra.R

class SignupReturningUserFragment : SignupFragment() {
    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = super.onCreateView(inflater, container, savedInstanceState)

        // The safe calls skip wiring when the base class returns no view or the layout has no next
        // button.
        view?.findViewById<Button?>(R.id.next)?.setOnClickListener {
            goToNext()
        }

        return view
    }

    override fun goToNext() {
        // The cast requires the fragment to be hosted by SignupActivity; any other host throws
        // ClassCastException.
        val activity: SignupActivity = this.activity as SignupActivity
        activity.loadNextFragment(SignupLocationFragment.newInstance())
    }

    companion object {
        fun newInstance(): SignupReturningUserFragment {
            val fragment = SignupReturningUserFragment()

            val args = Bundle()
            args.putInt(LAYOUT_ARG, R.layout.fragment_signup_returning_user)
            fragment.arguments = args

            return fragment
        }
    }
}
