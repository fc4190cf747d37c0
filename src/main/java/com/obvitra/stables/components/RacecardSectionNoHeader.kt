/*
 * Keeps the parent's rows, binding and tap forwarding unchanged; only the header handling differs.
 * The parent still inflates the header layout and builds the title in init, but nothing here binds
 * it.
 */
package com.obvitra.stables.components

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.racecards.data.models.Race
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.data.models.Stable

/**
 * Same as RacecardSection but with the race header hidden.
 */
class RacecardSectionNoHeader(
    override var context: Context?,
    override var race: Race?,
    override var runnersList: List<Runner>?,
    override var curRunners: ArrayList<Runner>,
    override var maxSalary: Int,
    override var maxRunners: Int,
    override var stable: Stable?,
    override var isSelectable: Boolean
) : RacecardSection(context, race, runnersList, curRunners, maxSalary, maxRunners, stable, isSelectable) {
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        // No op
    }

    /**
     * EmptyHeaderViewHolder sets the inflated header view to GONE, so the section starts straight
     * with its runner rows.
     */
    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return EmptyHeaderViewHolder(view)
    }
}
