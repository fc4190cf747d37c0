/*
 * Binds a nullable list of races into rows showing "Race N:", the race type description, and a
 * one-line summary of distance, surface and division joined by " | ". Missing parts are left out
 * of the summary, and getSurfaceText spells out the surface codes.
 */
package com.obvitra.tracks.components

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.racecards.data.models.Race

class RacecardListAdapter(
    private val races: ArrayList<Race>?,
) : RecyclerView.Adapter<RacecardListAdapter.ViewHolder>() {
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.racecard_list_item, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // With a null list getItemCount is 0, so this guard only leaves the row untouched.
        if (races != null) {
            val item = races[position]
            viewHolder.view.findViewById<TextView>(R.id.race_num)?.text =
                "Race ${item.race_number}:"
            viewHolder.view.findViewById<TextView>(R.id.race_name)?.text = item.race_type_description

            // Example: distance "1 Mile", surface "t" and no division give "1 Mile | Turf"; when
            // none of the three is set, the text is empty.
            val raceDescriptionArray = ArrayList<String>()

            item.distance?.let {
                raceDescriptionArray.add(it)
            }

            val surface = getSurfaceText(item.surface)
            if (surface != null) {
                raceDescriptionArray.add(surface)
            }

            item.division?.let {
                raceDescriptionArray.add(it)
            }

            viewHolder.view.findViewById<TextView>(R.id.race_description)?.text =
                raceDescriptionArray.joinToString(separator = " | ")
        }
    }

    override fun getItemCount(): Int {
        return races?.size ?: 0
    }

    private fun getSurfaceText(surface: String?): String? {
        // Matching ignores case; any other code, or null, returns null, so the surface is skipped.
        return if (surface?.lowercase() == "t") {
            "Turf"
        } else if (surface?.lowercase() == "d") {
            "Dirt"
        } else {
            null
        }
    }
}
