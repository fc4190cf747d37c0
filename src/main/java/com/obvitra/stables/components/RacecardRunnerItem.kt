/*
 * Binds one runner row of a racecard list: text fields, saddle cloth colours, overlays and the
 * add, check or score indicators. bind works out whether the runner is coupled to the row before
 * it and passes that to setupRunnerUI. setupRunnerUI fills the row, then computes canAddRunner and
 * isRunnerInUserStable once and feeds both results to setRunnerOverlay and setRunnerIcons. Holders
 * are reused, so each pass first resets visibilities before setting them for the current runner.
 * Row taps reach the listener as onRunnerItemSelected, and add-button taps reach it as
 * onRunnerItemAdded.
 */
package com.obvitra.stables.components

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obvitra.BuildConfig
import com.obvitra.CommonUIUtils
import com.obvitra.R
import com.obvitra.RaceCardUtils
import com.obvitra.common.UIUtils
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.data.models.Stable

import okhttp3.OkHttpClient

/**
 * A null stable marks a plain racecard list: no runner can be added, none is checked and the
 * disabled overlay never shows.
 */
class RacecardRunnerItem(
        var view: ConstraintLayout,
        var stable: Stable?,
        var onRunnerSelectedListener: OnRunnerItemSelectedListener?,
        var selectable: Boolean = true
) : RecyclerView.ViewHolder(view) {
    private var bgColor: ColorDrawable? = null
    private var httpClient: OkHttpClient? = null
    private var svgLoaded: Boolean = false
    /**
     * Text colour picked in the "us" branch of setupRunnerUI and applied to the three saddle cloth
     * labels.
     */
    private var saddleClothText: Int? = null

    /**
     * Fixed at construction, so assigning a different stable later does not change this flag.
     */
    private val isRunnerForStable = stable !== null
    /**
     * Copied once from the constructor argument; when false, canAddRunner always returns false and
     * the disabled overlay stays hidden.
     */
    private val isSelectable = selectable

    /**
     * Fills every view of the row for one runner, then delegates overlay and icon state; isCoupled
     * only hides the separator here and is passed on to setRunnerIcons.
     */
    private fun setupRunnerUI(context: Context?, view: ConstraintLayout, runner: Runner, previousRunner: Runner?, isCoupled: Boolean) {
        view.findViewById<TextView>(R.id.runner_name)?.text = runner.name
        view.findViewById<TextView>(R.id.runner_jockey)?.text = runner.jockey
        view.findViewById<TextView>(R.id.runner_trainer)?.text = runner.trainer
        view.findViewById<TextView>(R.id.runner_price)?.text = CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(runner.salary)
        view.findViewById<TextView>(R.id.runner_odds)?.text = runner.odds

        // A coupled runner drops its top separator so it reads as part of the previous entry.
        if (isCoupled == true) {
            view.findViewById<View>(R.id.list_item_separator).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.list_item_separator).visibility = View.VISIBLE
        }

        // The "uk" flavour gets its extra layout from RaceCardUtils, then also takes the non-"us"
        // colour branch below.
        if (BuildConfig.FLAVOR == "uk") {
            RaceCardUtils.getRunnerUI(view, runner)
        }
        if (BuildConfig.FLAVOR == "us") {
            context?.let {
                // A program number that cannot be read as an Int becomes -1 before it is passed to
                // the colour helpers.
                val programNumber = runner.getProgramNumberAsInt() ?: -1
                if (stable?.game_obj?.isGameHarness == true) {

                    //background for saddle cloth
                    if (programNumber == 10) {
                        // Harness numbers 10 and 12 use fixed diagonal drawables; every other
                        // number takes its colour from the harness palette in UIUtils.
                        view.findViewById<LinearLayout>(R.id.race_info_container)?.background = ContextCompat.getDrawable(it, R.drawable.diagonal_color_saddle10)
                    } else if (programNumber == 12) {
                        view.findViewById<LinearLayout>(R.id.race_info_container)?.background = ContextCompat.getDrawable(it, R.drawable.diagonal_color)
                    } else {
                        view.findViewById<LinearLayout>(R.id.race_info_container)?.background = UIUtils.getSaddleClothColorForHarness(it, programNumber)
                    }

                    //harness label
                    view.findViewById<TextView>(R.id.runner_jockey_label).text = "D:"

                    // text color
                    saddleClothText = UIUtils.getSaddleClothTextColorForHarness(it, programNumber)
                } else {

                    //jockey label
                    view.findViewById<TextView>(R.id.runner_jockey_label).text = "J:"

                    // background for saddle cloth
                    view.findViewById<LinearLayout>(R.id.race_info_container)?.background = UIUtils.getSaddleClothColor(it, programNumber)

                    saddleClothText = UIUtils.getSaddleClothTextColor(it, programNumber)
                }

                // Both harness and non-harness paths assign saddleClothText just above, so it is
                // set whenever this line runs.
                view.findViewById<LinearLayout>(R.id.race_info_container)?.findViewById<TextView>(R.id.runner_program_number)?.setTextColor(saddleClothText!!)
                view.findViewById<LinearLayout>(R.id.race_info_container)?.findViewById<TextView>(R.id.runner_post_position_number)?.setTextColor(saddleClothText!!)
                view.findViewById<LinearLayout>(R.id.race_info_container)?.findViewById<TextView>(R.id.runner_race_number)?.setTextColor(saddleClothText!!)
            }
        } else {
            // Every flavour other than "us" uses saddle cloth 2 for the background and text
            // colour, whatever the runner's number.
            context?.let {
                val programNumber = runner.getProgramNumberAsInt() ?: 2

                // background for saddle cloth
                view.findViewById<LinearLayout>(R.id.race_info_container)?.background = UIUtils.getSaddleClothColor(it, 2)
                val textColor = UIUtils.getSaddleClothTextColor(it, 2)

                view.findViewById<LinearLayout>(R.id.race_info_container)?.findViewById<TextView>(R.id.runner_program_number)?.setTextColor(textColor)
                view.findViewById<LinearLayout>(R.id.race_info_container)?.findViewById<TextView>(R.id.runner_post_position_number)?.setTextColor(textColor)
                view.findViewById<LinearLayout>(R.id.race_info_container)?.findViewById<TextView>(R.id.runner_race_number)?.setTextColor(textColor)
            }
        }

        // Labels are filled for every flavour; for example, post_position 4 and race_number 3 show
        // "(4)" and "RACE 3".
        view.findViewById<LinearLayout>(R.id.race_info_container)?.findViewById<TextView>(R.id.runner_program_number)?.text = runner.program_number
        view.findViewById<LinearLayout>(R.id.race_info_container)?.findViewById<TextView>(R.id.runner_post_position_number)?.text = "(" + runner.post_position + ")"
        view.findViewById<LinearLayout>(R.id.race_info_container)?.findViewById<TextView>(R.id.runner_race_number)?.text = "RACE " + runner.race_number

        // Hides the check icon and the add button before the scratched check and setRunnerIcons
        // decide their final state.
        view.findViewById<ImageView>(R.id.check_icon)?.visibility = View.GONE
        view.findViewById<ImageView>(R.id.add_horse_btn)?.visibility = View.INVISIBLE

        view.setOnClickListener {
            Log.e("view", "view clicked")
            onRunnerSelectedListener?.onRunnerItemSelected(runner)
        }

        if (runner.scratched && isCoupled == false) {
            view.findViewById<ImageView>(R.id.check_icon)?.visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.add_horse_btn)?.visibility = View.INVISIBLE
        }

        // Computed once and shared, so the overlay and the icons use the same answer.
        val canAddRunner = canAddRunner(runner)
        val isRunnerInUserStable = isRunnerInUserStable(runner)
        setRunnerOverlay(runner, canAddRunner, isRunnerInUserStable)
        setRunnerIcons(runner, previousRunner, canAddRunner, isRunnerInUserStable, isCoupled)
    }

    /**
     * Both overlays start hidden because the holder may still show the last runner's state; a
     * scratched runner shows the scratched overlay, and a stable list greys out a selectable
     * runner that cannot be added, is not already owned and has no score.
     */
    private fun setRunnerOverlay(runner: Runner?, canAddRunner: Boolean, isRunnerInUserStable: Boolean) {
        view.findViewById<View>(R.id.disabled_overlay)?.visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.scratched_overlay)?.visibility = View.GONE
        runner?.let {
            if (runner.scratched)
                view.findViewById<LinearLayout>(R.id.scratched_overlay)?.visibility = View.VISIBLE
            if (isRunnerForStable && isSelectable && !canAddRunner && !isRunnerInUserStable && runner.score == null)
                view.findViewById<View>(R.id.disabled_overlay)?.visibility = View.VISIBLE
        }
    }

    /**
     * A scored runner gets only its score text; otherwise an addable runner gets the add button,
     * and an owned runner gets the check icon.
     */
    private fun setRunnerIcons(runner: Runner?, preRunner: Runner?, canAddRunner: Boolean, isRunnerInUserStable: Boolean, isCoupled: Boolean) {
        view.findViewById<TextView>(R.id.runner_score)?.visibility = View.GONE
        view.findViewById<ImageView>(R.id.check_icon)?.visibility = View.GONE
        view.findViewById<ImageView>(R.id.add_horse_btn)?.visibility = View.INVISIBLE

        val score = runner?.score
        score?.let {
            view.findViewById<TextView>(R.id.runner_score)?.visibility = View.GONE
            // For example, a score of 5 gives "5pts" in green and a score of -2 gives "-2pts" in
            // red; zero counts as green.
            view.findViewById<TextView>(R.id.runner_score)?.text = "$score" + "pts"
            if (score!!.toFloat() >= 0.0f) {
                view.findViewById<TextView>(R.id.runner_score).setTextColor(ContextCompat.getColor(view.context, R.color.basic_green))
            } else {
                view.findViewById<TextView>(R.id.runner_score).setTextColor(ContextCompat.getColor(view.context, R.color.basic_red))
            }
        } ?: run {
            if (canAddRunner) {
                // Within a coupled pair, only the first runner gets the control unless the runner
                // before it is scratched, so the pair normally shows one add button.
                if (isCoupled == false || (isCoupled == true && preRunner != null && preRunner.scratched)) {
                    view.findViewById<ImageView>(R.id.check_icon)?.visibility = View.GONE
                    view.findViewById<ImageView>(R.id.add_horse_btn)?.visibility = View.VISIBLE

                    view.findViewById<ImageView>(R.id.add_horse_btn)?.setOnClickListener {
                        onAddRunnerclick(runner, onRunnerSelectedListener)
                    }
                }
            } else {
                if (isRunnerInUserStable) {
                    if (isCoupled == false || (isCoupled == true && preRunner != null && preRunner.scratched)) {
                        view.findViewById<ImageView>(R.id.check_icon)?.visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.add_horse_btn)?.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Public so other code can trigger the same add path; it only forwards to the listener, which
     * may be null.
     */
    fun onAddRunnerclick(runner: Runner?, onRunnerSelectedListener: OnRunnerItemSelectedListener?) {
        Log.e("onRunnerclick", "onRunnerclick")
        onRunnerSelectedListener?.onRunnerItemAdded(runner)
    }

    /**
     * Matches by id against the stable's runnerObjects; a null runner or a plain racecard list
     * gives false.
     */
    private fun isRunnerInUserStable(runner: Runner?): Boolean {
        if (!isRunnerForStable) return false
        val runnerInUserStable = runner?.let { targetRunner ->
            stable?.runnerObjects?.find { it?.id == targetRunner.id }
        }
        return runnerInUserStable != null
    }

    /**
     * Every condition must hold. A null salary counts as 0, and a null stable gives 0 remaining
     * salary and 0 empty slots. For example, a salary of 12000 against 10000 remaining returns
     * false before the slots are checked.
     */
    private fun canAddRunner(runner: Runner?): Boolean {
        if (isRunnerForStable && isSelectable) {
            runner?.let {
                if ((runner.salary ?: 0.0) <= (stable?.remainingSalary() ?: 0.0)) {
                    if ((stable?.numberOfEmptyRunners() ?: 0) > 0) {
                        if (!isRunnerInUserStable(runner) && !runner.scratched) {
                            // A null game_obj makes the comparison null == false, which is false,
                            // so the runner cannot be added.
                            return stable?.game_obj?.isRaceOver(it.race_number) == false
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * A null runner leaves the row as it was. A runner counts as coupled only when a previous
     * runner exists and isPairedWith returns true for it.
     */
    fun bind(context: Context?, runner: Runner?, previousRunner: Runner?) {
        runner?.let {
            val isCoupledRunner = if (previousRunner == null) false else runner.isPairedWith(previousRunner)
            setupRunnerUI(context, view, it, previousRunner, isCoupledRunner)
        }
    }

}
