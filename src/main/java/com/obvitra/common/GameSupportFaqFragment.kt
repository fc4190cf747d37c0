/*
 * FAQ page that can open already scrolled to a chosen section. The section is an optional view tag
 * passed in the arguments. On resume, after layout, the page finds the TextView with that tag and
 * scrolls the ScrollView to it. It then drops the tag, so later resumes keep the user's scroll
 * position.
 */
package com.obvitra.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvitra.R

class GameSupportFaqFragment : Fragment() {

    private var anchorTag: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Read in onAttach so the tag is known before the view exists; with no argument it stays
        // null and no scroll happens.
        arguments?.get("anchorTag")?.let {
            anchorTag = it as String
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_game_support_faq, container, false)
    }

    override fun onResume() {
        super.onResume()

        //Now we perform computations around where the anchor tag is
        anchorTag?.let {
            val av = view?.findViewWithTag<TextView>(it)
            // post defers the work until after layout, when window positions are valid.
            av?.post {
                av.let { view ->
                    setAnchorPos(view)
                }
            }
        }
    }

    private fun setAnchorPos(av: TextView) {
        val mainLocation = IntArray(2)
        val anchorLocation = IntArray(2)

        view?.findViewById<ScrollView>(R.id.scrollView)?.let {
            it.getLocationInWindow(mainLocation)
        }
        av.getLocationInWindow(anchorLocation)

        // The difference of the two window y positions gives the offset; for example, an anchor at
        // 900 and a ScrollView at 200 give scrollTo(0, 700).
        val y = anchorLocation[1] - mainLocation[1]
        view?.findViewById<ScrollView>(R.id.scrollView)?.let {
            it.scrollTo(0, y)
        }

        //Clear anchor when we use it
        anchorTag = null
    }

    companion object {
        fun newInstance(anchorTag: String? = null): GameSupportFaqFragment {
            val fragment = GameSupportFaqFragment()
            // Arguments are set only when a tag is given, so onAttach finds none for the default
            // page.
            anchorTag?.let {
                val bundle = Bundle()
                bundle.putString("anchorTag", it)
                fragment.arguments = bundle
            }
            return fragment
        }
    }
}
