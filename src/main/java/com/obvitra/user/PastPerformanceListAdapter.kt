/*
 * Shows PastPerformance entries in a RecyclerView, one inflated row per entry with date, contest,
 * track, rank and points. Callers fill it through addItems and clearItems, each of which redraws
 * the whole list, and a tap on a row is passed to the optional pastPerformanceListener.
 */
package com.obvitra.user

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.CommonUIUtils
import com.obvitra.R
import com.obvitra.user.data.models.PastPerformance
import java.util.ArrayList

class PastPerformanceListAdapter : RecyclerView.Adapter<PastPerformanceListAdapter.ViewHolder>() {

    /**
     * Read at click time, so a listener set after rows are bound still gets taps; null means taps
     * do nothing.
     */
    var pastPerformanceListener: OnPastPerformanceSelectedListener? = null

    private val pastPerformanceItems: ArrayList<PastPerformance> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.list_item_my_past_performance, parent, false) as LinearLayout

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(pastPerformanceItems[position])
    }

    override fun getItemCount(): Int {
        return pastPerformanceItems.size
    }

    /**
     * Appends rather than replaces, so call clearItems first to show a fresh list or entries will
     * repeat.
     */
    fun addItems(items: List<PastPerformance>){
        pastPerformanceItems.addAll(items)
        notifyDataSetChanged()
    }

    fun clearItems(){
        pastPerformanceItems.clear()
        notifyDataSetChanged()
    }

    inner class ViewHolder(val view: LinearLayout) : RecyclerView.ViewHolder(view) {

        /**
         * Every view lookup is null-checked, so a layout missing one of these ids just leaves that
         * field unset.
         */
        fun bind(pastPerformanceItem: PastPerformance?) {

            val dateView = view.findViewById<TextView>(R.id.date)
            dateView?.let {
                val date = pastPerformanceItem?.raceDate?.let { CommonUIUtils.dateFormat.format(it) }
                it.text = date
            }

            val contest = view.findViewById<TextView>(R.id.contest)
            contest?.let {
                it.text = pastPerformanceItem?.gameName
            }

            val track = view.findViewById<TextView>(R.id.track)
            track?.let {
                it.text =  pastPerformanceItem?.trackCode
            }

            val rank = view.findViewById<TextView>(R.id.rank)
            rank?.let {
                // A missing rank shows as 0, and a missing score below shows as 0.0.
                it.text = pastPerformanceItem?.rank?.toString() ?: "0"
            }

            val points = view.findViewById<TextView>(R.id.points)
            points?.let {
                it.text = "${pastPerformanceItem?.score ?: 0.0}"
            }

            view.setOnClickListener {
                pastPerformanceListener?.onPastPerformanceSelected(pastPerformanceItem)
            }

        }

    }
}
