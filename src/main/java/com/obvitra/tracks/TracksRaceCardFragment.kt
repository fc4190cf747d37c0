/*
 * Shows the races of one Racecard as a vertical list. newInstance stores the racecard in the
 * arguments bundle as a Serializable under "racecard". onAttach reads it back before onCreateView
 * hands its races to the adapter. With no argument the racecard stays null and the adapter
 * receives null races.
 */
package com.obvitra.tracks

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvitra.R
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.tracks.components.RacecardListAdapter

class TracksRaceCardFragment : Fragment() {

    private var racecard: Racecard? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The key must match the one used in newInstance. A stored value that is not a Racecard
        // makes the cast throw.
        arguments?.let {
            val racecardObj = it.get("racecard")
            if (racecardObj != null) {
                racecard = racecardObj as Racecard
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tracks_racecard, container, false)

        val adapter = RacecardListAdapter(racecard?.races)

        val recycleView = view.findViewById<RecyclerView>(R.id.races_list)
        // The RecyclerView is told its size does not depend on the adapter's contents, which lets
        // it skip relayout when items change.
        recycleView.setHasFixedSize(true)
        recycleView.layoutManager = LinearLayoutManager(recycleView.context)
        recycleView.adapter = adapter

        return view
    }

    companion object {
        /**
         * Passing the racecard through arguments keeps it across fragment recreation, since
         * Android restores a fragment's arguments bundle.
         */
        fun newInstance(racecard: Racecard?): TracksRaceCardFragment {
            val fragment = TracksRaceCardFragment()
            val args = Bundle()
            args.putSerializable("racecard", racecard)
            fragment.arguments = args
            return fragment
        }
    }
}
