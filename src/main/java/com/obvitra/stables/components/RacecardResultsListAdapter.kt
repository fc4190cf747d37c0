/*
 * Shows a stable's runners as racecard rows. Each row also receives the runner before it, and the
 * adapter registers itself as every row's selection and add listener.
 */
package com.obvitra.stables.components

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.obvitra.R
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.data.models.Stable

class RacecardResultsListAdapter(
    var context: Context?,
    var runners: ArrayList<Runner>,
    var stable: Stable?
) : RecyclerView.Adapter<RacecardRunnerItem>(), OnRunnerItemSelectedListener {

    override fun onBindViewHolder(holder: RacecardRunnerItem, pos: Int) {
        // The previous runner is passed along so the item can compare against it
        val previousRunner = if (pos > 0) runners.get(pos - 1) else null
        holder.bind(context, runners.get(pos), previousRunner)
    }

    override fun getItemCount(): Int {
        return runners.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RacecardRunnerItem {
        // Inflates with the adapter's own context rather than the parent's, so that context must
        // be set before rows are created.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_item_racecard_runner, parent, false) as ConstraintLayout
        // Passing this sends every row's callbacks to the two handlers below.
        return RacecardRunnerItem(view, stable, this)
    }

    /**
     * Selection reports are received and ignored.
     */
    override fun onRunnerItemSelected(runner: Runner?) {
    }

    override fun onRunnerItemAdded(runner: Runner?) {
        // Adding a runner only writes an error-level log line and does not change the list.
        Log.e("onRunnerItemAdded----" , "onRunnerItemAdded clicked----")
    }

}
