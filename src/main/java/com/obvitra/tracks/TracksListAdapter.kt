/*
 * Binds a list of tracks to a ListView, one row per track showing its name. setTracksList swaps
 * the list and tells the view to redraw.
 */
package com.obvitra.tracks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.obvitra.R
import com.obvitra.tracks.data.models.Track

class TracksListAdapter(private val context: Context, private val dataSource: List<Track>) : BaseAdapter() {

    /**
     * Starts as the constructor list; dataSource is not read after this.
     */
    private var tracks: List<Track> = dataSource

    override fun getCount(): Int {
        return tracks.size
    }

    override fun getItem(index: Int): Track? {
        return tracks[index]
    }

    override fun getItemId(index: Int): Long {
        // The row id is simply the position.
        return index.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)

        // A new row is inflated on every call; convertView is not reused.
        val rowView = inflater.inflate(R.layout.track_list_item, null)

        val trackNameTextView = rowView.findViewById<View?>(R.id.track_name)
        if ( trackNameTextView != null) {
            (trackNameTextView as TextView?)?.text = getItem(position)?.name
        }

        return rowView
    }

    fun setTracksList( tracks: List<Track>) {
        this.tracks = tracks
        // Without this notification the ListView would keep showing the old rows.
        notifyDataSetChanged()
    }
}
