/*
 * Full-screen fragment that only shows a fixed stats description layout and closes itself through
 * dismiss when its close button is tapped; newInstance takes no arguments.
 */
package com.obvitra.stables

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.obvitra.R
import com.obvitra.common.fragments.FullscreenFragment

class HDStatsDescriptionFragment : FullscreenFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.fragment_hd_stats_description, container, false)

        val closeButton = view.findViewById<Button>(R.id.close_button)

        // If the layout has no close button, the null-safe call leaves the screen without a close
        // action.
        closeButton?.setOnClickListener {
           dismiss()
        }
        return view
    }


    companion object {
        fun newInstance() : HDStatsDescriptionFragment { return HDStatsDescriptionFragment() }
    }
}
