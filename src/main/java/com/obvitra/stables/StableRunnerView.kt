/*
 * Builds one stable row for a runner by inflating stables_horse_item into itself. It colours the
 * saddle-cloth box, fills in the program number, race and horse name, and shows or hides the
 * score. Colouring depends on the build flavor and, for the us flavor, on whether the stable's
 * game_obj is harness. Everything is set once in init, so a changed runner needs a new view.
 */
package com.obvitra.stables

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.obvitra.BuildConfig
import com.obvitra.R
import com.obvitra.common.UIUtils
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.data.models.Stable

class StableRunnerView(view: View?, context: Context?, runner: Runner, stable: Stable) :
    ConstraintLayout(
        context!!
    ) {
    /**
     * Set in either us branch from a UIUtils text-colour lookup, then applied to both number
     * labels.
     */
    private var textColor: Int? = null
    init {
        val view: View = LayoutInflater.from(context).inflate(R.layout.stables_horse_item, this, true)
        // The integer form of the program number picks the saddle-cloth colours, while the label
        // shows the raw program_number string.
        val finalProgramNumber = runner.getProgramNumberAsInt()
        if (runner.scratched) view.findViewById<RelativeLayout?>(R.id.scratchedView)?.visibility =
            View.VISIBLE else view.findViewById<RelativeLayout?>(R.id.scratchedView)?.visibility = View.GONE
        if(BuildConfig.FLAVOR == "us") {
            if (context != null) {
                if (stable.game_obj?.isGameHarness == true) {
                    // Programs 10 and 12 get fixed drawables instead of the UIUtils harness
                    // colour. The text colour still comes from getSaddleClothTextColorForHarness
                    // for every number.
                    when (finalProgramNumber) {
                        10 -> view.findViewById<LinearLayout?>(R.id.race_info_container)?.background =
                            ContextCompat.getDrawable(context, R.drawable.diagonal_color_saddle10)

                        12 -> view.findViewById<LinearLayout?>(R.id.race_info_container)?.background =
                            ContextCompat.getDrawable(context, R.drawable.diagonal_color)

                        else -> view.findViewById<LinearLayout?>(R.id.race_info_container)?.background = UIUtils.getSaddleClothColorForHarness(context, finalProgramNumber)
                    }
                    textColor = UIUtils.getSaddleClothTextColorForHarness(context, finalProgramNumber)
                } else {
                    view.findViewById<LinearLayout?>(R.id.race_info_container)?.background =
                        UIUtils.getSaddleClothColor(context, finalProgramNumber)
                    textColor = UIUtils.getSaddleClothTextColor(context, finalProgramNumber)
                }
                view.findViewById<TextView?>(R.id.raceCardNumber)?.setTextColor(textColor!!)
                view.findViewById<TextView?>(R.id.raceNumber)?.setTextColor(textColor!!)
            }
        } else {
            // Outside the us flavor, every runner gets the colours UIUtils returns for program
            // number 2, whatever its own number.
            if (context != null) {
                view.findViewById<LinearLayout?>(R.id.race_info_container)?.background =
                    UIUtils.getSaddleClothColor(context, 2)
                val color = UIUtils.getSaddleClothTextColor(context, 2)
                view.findViewById<TextView?>(R.id.raceNumber)?.setTextColor(
                    color
                )
                view.findViewById<TextView?>(R.id.raceCardNumber)?.setTextColor(
                    color
                )
            }
        }
        view.findViewById<TextView?>(R.id.raceCardNumber)?.text = runner.program_number
        view.findViewById<TextView?>(R.id.raceNumber)?.text = "R" + runner.race_number?.toString()
        view.findViewById<TextView?>(R.id.horseName)?.text = runner.name
        // Scratched or unscored runners hide the whole score box. A null score counts as 0 and
        // takes the red branch. For example, 0 and -3 show as 0 and -3 in red, and 5 shows as +5
        // in green.
        if (runner.hasCalculatedScore() && !runner.scratched) {
            val scoreValue = runner.score?.toFloat() ?: 0f
            if (scoreValue <= 0) {
                view.findViewById<TextView?>(R.id.scoreLabel)?.text =
                    runner.score.toString()
                view.findViewById<TextView?>(R.id.scoreLabel)?.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.basic_red
                    )
                )
            } else {
                view.findViewById<TextView?>(R.id.scoreLabel)?.text =
                    "+" + runner.score
                view.findViewById<TextView?>(R.id.scoreLabel)?.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.basic_green
                    )
                )
            }
        } else {
            view.findViewById<LinearLayout?>(R.id.scoreView)?.visibility = GONE
        }
    }
}
