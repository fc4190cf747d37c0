/*
 * Feeds a RecyclerView of runner slots for editing a stable. A null entry becomes an empty slot
 * whose tap calls addRunnerListener. A Runner becomes a card with name, salary, odds, saddle-cloth
 * colours, race and program numbers, and a remove or score control. Each row is bound together
 * with the item before it, so a runner paired with the previous one is drawn joined to it. The
 * three listeners are set by callers after construction and read at tap time; any left null makes
 * its tap do nothing.
 */
package com.obvitra.stables.components

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obvitra.BuildConfig
import com.obvitra.CommonUIUtils
import com.obvitra.R
import com.obvitra.common.UIUtils
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.data.models.Stable

class EditStablesListAdapter(runners: ArrayList<Runner?>, stable : Stable?) : RecyclerView.Adapter<EditStablesListAdapter.ViewHolder>() {

    /**
     * Held by reference, and setRunners replaces it; null elements stand for empty slots.
     */
    private var items: ArrayList<Runner?> = runners
    /**
     * Taken from the parent in onCreateViewHolder, so it stays null until the first row is
     * created; while null, all saddle-cloth colouring is skipped.
     */
    private var context: Context?=null
    var removeRunnerListener: RemoveRunnerListener? = null
    var runnerSelectListener: RunnerSelectListener? = null
    var addRunnerListener: AddRunnerListener? = null
    var stable : Stable? = stable
    /**
     * bgColor and saddleClothText are scratch values written during each US bind and read back
     * later in that same bind; they carry nothing between rows.
     */
    private var bgColor: ColorDrawable? = null
    private var saddleClothText: Int? = null

    /**
     * Passes the previous item, or null for the first row, so bind can tell whether this runner
     * continues a pair.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var runner = items[position]

        var previousRunner : Runner? = null;

        if(position>0){
            previousRunner = items[position - 1]
        }

        holder.bind(context, runner, previousRunner)
    }

    /**
     * Every row inflates the same container, which holds both the runner card and the empty-slot
     * view; bind toggles between them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditStablesListAdapter.ViewHolder {
        context = parent.context
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_edit_stable_container, parent, false) as LinearLayout
        return ViewHolder(view, parent)
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    /**
     * Swaps the whole list and redraws every row, since no finer change is reported.
     */
    fun setRunners(runners: ArrayList<Runner?>) {
        items = runners
        notifyDataSetChanged()
    }

    /**
     * Inner so bind can reach the adapter's listeners and stable. Views are looked up by id on
     * every bind rather than cached.
     */
    inner class ViewHolder(var view: LinearLayout, val parent: ViewGroup) :
        RecyclerView.ViewHolder(view) {

        fun bind(context: Context?, runner: Runner?, previousRunner: Runner?) {
            if (runner != null) {
                view.findViewById<View>(R.id.edit_stable_runner).visibility = View.VISIBLE
                view.findViewById<View>(R.id.edit_stable_runner_empty).visibility = View.GONE
                // True only when a previous runner exists and isPairedWith reports a pairing with
                // it; at position 0 it is always false.
                val isCoupled = previousRunner?.let { runner.isPairedWith(it) } ?: false
                // The two extra arguments are always null from this list.
                view.findViewById<View>(R.id.edit_stable_runner).setOnClickListener {
                    runnerSelectListener?.onRunnerSelected(runner, null, null)
                }

                setupRunnerUI(context, view.findViewById<View>(R.id.edit_stable_runner) as ConstraintLayout, runner, isCoupled)

            } else {
                // Both visibilities are set each time because a recycled holder may arrive showing
                // the other state.
                view.findViewById<View>(R.id.edit_stable_runner).visibility = View.GONE
                view.findViewById<View>(R.id.edit_stable_runner_empty).visibility = View.VISIBLE

                view.findViewById<View>(R.id.edit_stable_runner_empty)?.setOnClickListener { addRunnerListener?.onAddRunner() }
            }
        }

        private fun setupRunnerUI(
            context: Context?,
            runnerContainer: ConstraintLayout,
            runner: Runner, isCoupled: Boolean
        ) {
            runnerContainer.findViewById<TextView>(R.id.runner_name)?.text = runner.name
            runnerContainer.findViewById<TextView>(R.id.runner_price)?.text = CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(runner.salary)
            runnerContainer.findViewById<TextView>(R.id.runner_odds)?.text = runner.odds
            runnerContainer.findViewById<View>(R.id.list_item_separator)?.visibility = View.INVISIBLE
            // Hidden unless this row shows a started game's score below; a reused row may show another's.
            runnerContainer.findViewById<TextView>(R.id.runner_score)?.visibility = View.GONE

            // A coupled runner hides its separator so it reads as one block with the runner above;
            // every other runner shows it.
            if (true == isCoupled) {
                runnerContainer.findViewById<View>(R.id.list_item_separator)?.visibility = View.INVISIBLE
            } else {
                runnerContainer.findViewById<View>(R.id.list_item_separator)?.visibility = View.VISIBLE
            }

            // US builds colour the race info by program number. Any other region uses colour 2 for
            // every runner, and only when a context is available.
            if (BuildConfig.REGION == "us") {
                // Background for saddle cloth
                if (context != null) {
                    context.run {
                        // A missing or non-numeric program number becomes -1 before the colour
                        // lookups.
                        val saddleClothNumber = runner.getProgramNumberAsInt() ?: -1
                        // Falls back to false when the stable or its game is missing, so such
                        // runners get the standard tables.
                        val isHarness = stable?.game_obj?.isGameHarness ?: false

                        // Harness games take the background and text colour from the harness
                        // tables; other games use the standard ones.
                        if(isHarness){
                            when(saddleClothNumber){
                                10->{
                                    runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.background = ContextCompat.getDrawable(context,
                                        R.drawable.diagonal_color_saddle10)
                                }
                                12->{
                                    runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.background = ContextCompat.getDrawable(context,
                                        R.drawable.diagonal_color)
                                }
                                else->{
                                    runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.background = UIUtils.getSaddleClothColorForHarness(context, saddleClothNumber)
                                }
                            }

                            bgColor = UIUtils.getSaddleClothColorForHarness(context, saddleClothNumber)

                            saddleClothText = UIUtils.getSaddleClothTextColorForHarness(
                                context,
                                saddleClothNumber
                            )

                        }else{
                            bgColor = UIUtils.getSaddleClothColor(context, saddleClothNumber)

                            saddleClothText = UIUtils.getSaddleClothTextColor(
                                context,
                                saddleClothNumber
                            )
                        }

                        runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.background = bgColor
                        runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.findViewById<TextView>(
                            R.id.runner_race_number
                        )?.setTextColor(saddleClothText!!)
                        runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.findViewById<TextView>(
                            R.id.runner_program_number
                        )?.setTextColor(saddleClothText!!)
                    }
                }
            } else if (context != null) {
                runner.getProgramNumberAsInt()?.let { 2 } ?: 2
                context.run {
                    // Outside the US, every runner gets saddle-cloth colour 2 whatever its program
                    // number, so all rows look alike.
                    val bg = UIUtils.getSaddleClothColor(context, 2)
                    runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.background = bg
                    val textColor =
                        UIUtils.getSaddleClothTextColor(context, 2)
                    runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.findViewById<TextView?>(
                        R.id.runner_program_number
                    )?.setTextColor(textColor)
                    runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.findViewById<TextView?>(
                        R.id.runner_race_number
                    )?.setTextColor(textColor)
                }
            }

            // The numbers are written in every region, whether or not a context was available.
            runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.findViewById<TextView?>(
                R.id.runner_program_number
            )?.text = runner.program_number

            // For example, a race_number of 3 shows as RACE 3.
            runnerContainer?.findViewById<LinearLayout?>(R.id.race_info_container)?.findViewById<TextView?>(
                R.id.runner_race_number
            )?.text = "RACE ${runner.race_number}"

            // A scratched runner shows the overlay instead of the remove button, and tapping the
            // overlay removes it through the same callbacks.
            if (runner.scratched) {
                runnerContainer?.findViewById<ConstraintLayout?>(R.id.scratched_overlay)?.visibility = View.VISIBLE
                runnerContainer?.findViewById<ImageView?>(R.id.remove_horse_btn)?.visibility = View.GONE
                runnerContainer?.findViewById<ConstraintLayout?>(R.id.scratched_overlay)?.setOnClickListener {
                    removeRunnerListener?.let {
                        // The runner's own coupled flag picks the callback; this flag is separate
                        // from the isCoupled computed against the previous row.
                        if (runner.coupled) {
                            it.onRemoveCoupledRunners(runner)
                        } else {
                            it.onRemoveRunner(runner)
                        }
                    }
                }
            } else {

                runnerContainer?.findViewById<ConstraintLayout?>(R.id.scratched_overlay)?.visibility = View.INVISIBLE

                // The second runner of a pair hides its remove button.
                if (isCoupled) {
                    runnerContainer?.findViewById<ImageView?>(R.id.remove_horse_btn)?.visibility = View.INVISIBLE
                } else {

                    // Once the game has started, an unscratched runner shows its score in place of
                    // the remove button. Before the start, the button is shown.
                    if (stable?.game_obj?.isStarted == true) {
                        if (runner.scratched) {
                            runnerContainer?.findViewById<ImageView?>(R.id.remove_horse_btn)?.visibility = View.VISIBLE
                        }  else {
                            runnerContainer?.findViewById<ImageView?>(R.id.remove_horse_btn)?.visibility = View.INVISIBLE
                            runnerContainer?.findViewById<TextView?>(R.id.runner_score)?.visibility = View.VISIBLE
                            runnerContainer?.findViewById<TextView?>(R.id.runner_score)?.text = runner.score
                        }
                    } else {
                        runnerContainer?.findViewById<ImageView?>(R.id.remove_horse_btn)?.visibility = View.VISIBLE
                    }
                }

                // Reattached on every bind, so a recycled button always acts on the runner now
                // bound.
                runnerContainer?.findViewById<ImageView?>(R.id.remove_horse_btn)?.setOnClickListener {
                    removeRunnerListener?.let {
                        if (runner.coupled) {
                            it.onRemoveCoupledRunners(runner)
                        } else {
                            it.onRemoveRunner(runner)
                        }
                    }
                }
            }
        }

    }
}
