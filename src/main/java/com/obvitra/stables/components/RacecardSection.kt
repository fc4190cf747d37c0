/*
 * A section of a sectioned RecyclerView that shows one race's runners under a header holding the
 * race title. Each runner row is a RacecardRunnerItem that gets this section as its listener. Taps
 * on a row come back through the OnRunnerItemSelectedListener methods and are passed on to
 * onRunnerSelectedListener. While that listener is null, every tap is dropped.
 */
package com.obvitra.stables.components

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.RaceCardUtils
import com.obvitra.racecards.data.models.Race
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.data.models.Stable
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

open class RacecardSection(
    open var context: Context?,
    open var race: Race?,
    open var runnersList: List<Runner>?,
    open var curRunners: ArrayList<Runner>,
    open var maxSalary: Int,
    open var maxRunners: Int,
    open var stable: Stable?,
    open var isSelectable: Boolean = true
) : Section(
    SectionParameters.builder()
        .itemResourceId(R.layout.list_item_racecard_runner)
        .headerResourceId(R.layout.list_item_racecard_race_header)
        .build()
), OnRunnerItemSelectedListener {

    /**
     * Computed once in init, so assigning a new race later does not change the header text.
     */
    private var headerTitle = ""

    var onRunnerSelectedListener: OnRunnerSelected? = null

    init {
        // Parse race title/header data
        val raceTitle: ArrayList<String> = ArrayList()

        // A section without a race (RacecardSectionNoHeader) has no title.
        race?.let { RaceCardUtils.getRaceTitle(it, raceTitle) }

        // Title parts ["A", "B"] become "A | B"; a null race leaves an empty list and so an empty
        // title.
        headerTitle = raceTitle.joinToString(" | ")
    }

    fun getRunneList(): List<Runner>? {
        return runnersList
    }

    override fun getContentItemsTotal(): Int {
        // A null list counts as zero items, so the section shows only its header.
        return if (runnersList != null) runnersList!!.size else 0 // number of items of this section
    }

    /**
     * Each row holder gets this section as its callback target and the section's isSelectable
     * flag.
     */
    override fun getItemViewHolder(view: View): RacecardRunnerItem {
        // return a custom instance of ViewHolder for the items of this section
        return RacecardRunnerItem(view as ConstraintLayout, stable, this, isSelectable)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The row at position 0 gets a null previous runner; any later row gets the runner just
        // before it in the same list.
        var previousRunner: Runner? = null
        if (position > 0) {
            previousRunner = runnersList?.get(position - 1)
        }
        (holder as RacecardRunnerItem).bind(context, runnersList?.get(position), previousRunner)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as HeaderViewHolder).raceTitle?.text = headerTitle
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var raceTitle: TextView? = view.findViewById(R.id.race_info)
    }

    /**
     * Used by subclasses: the header view is set to GONE so it takes no space in the list.
     */
    inner class EmptyHeaderViewHolder(view: View?) : SectionedRecyclerViewAdapter.EmptyViewHolder(view) {
        init {
            view?.visibility = View.GONE
        }
    }

    override fun onRunnerItemAdded(runner: Runner?) {
        onRunnerSelectedListener?.also {
            // A coupled runner is reported together with its paired entries from this section's
            // list; the non-null assertion throws if runnersList is null.
            if (runner?.coupled == true) {
                onRunnerSelectedListener?.onCoupledRunnerAdded(
                    runner,
                    runner.pairedEntriesIn(runnersList!!)
                )
            } else {
                onRunnerSelectedListener?.onRunnerAdded(runner)
            }
        }
    }

    override fun onRunnerItemSelected(runner: Runner?) {
        onRunnerSelectedListener?.also {
            // Passes the section's whole runner list and the listener itself along with the chosen
            // runner.
            onRunnerSelectedListener?.onRunnerSelected(runner, runnersList, onRunnerSelectedListener)
        }
    }
}
