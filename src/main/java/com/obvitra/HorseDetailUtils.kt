/*
 * Turns a racecard Runner or a Game into display text and view state. getPedgree, getSurfaceString
 * and getRiskValue return strings and put N/A or an empty string where data is missing.
 * getHorseDetailProfile and getCongratulationBanner write directly into views found by id in the
 * layout they are given, so that layout must contain those ids. Workouts become new TextViews that
 * are appended to two columns in turn.
 */
package com.obvitra

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.models.Runner
import com.obvitra.racecards.data.models.Workout
import java.text.SimpleDateFormat

//PUT ANY DRF RELATED HELPER FUNCTIONS HERE
class HorseDetailUtils {
    companion object{
        /**
         * Builds two lines, sire - dam, by dam's sire, then type, color, sex, Foaled date, with
         * N/A for each missing part; a runner with no pedigree gives N/A - N/A, by N/A and N/A,
         * N/A, N/A, Foaled N/A.
         */
        fun getPedgree(runner: Runner): String{
            val dateFormat = SimpleDateFormat("MMM d, yyyy")
            // Null when the pedigree or its foaling date is absent, and the builder then prints
            // N/A; the month name follows the device's default locale.
            val foalingDate = runner.pedigree?.foaling_date?.let {
                dateFormat.format(it).toString()
            }
            val sb = StringBuilder()
            return sb.append(runner.pedigree?.sire ?: "N/A")
                .append(" - ")
                .append(runner.pedigree?.dam?.name ?: "N/A")
                .append(", by ")
                .append(runner.pedigree?.dam?.sire ?: "N/A")
                .append("\n")
                .append(runner.pedigree?.type ?: "N/A")
                .append(", ")
                .append(runner.pedigree?.color ?: "N/A")
                .append(", ")
                .append(runner.pedigree?.sex ?: "N/A")
                .append(", Foaled ")
                .append(foalingDate ?: "N/A")
                .toString()
        }

        /**
         * Puts the shared detail layout into this profile's mode by setting fixed row visibility
         * and section titles, then fills in the breeder line, the closer-look text and the
         * workouts. Workout views are appended without clearing either column, so a second call on
         * the same view adds a second set.
         */
        fun getHorseDetailProfile(view: View, runner: Runner, context: Context){
            view.findViewById<LinearLayout>(R.id.breederRow).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.wgtRow).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.formFiguresRow).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.classColumn).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.drfLogo).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.surface_label).text = "Surface"
            view.findViewById<TextView>(R.id.earningTitle).text = "LIFETIME EARNINGS"
            view.findViewById<TextView>(R.id.speedTitle).text = "SPEED RANK"
            view.findViewById<TextView>(R.id.riskTitle).text = "AVG SD PTS"
            (view.findViewById<TextView>(R.id.breederLabel)).text = StringBuilder().append(runner.pedigree?.breeder ?: "N/A")
                .append(" ")
                .append(runner.pedigree?.foaling_area ?: "N/A")
                .toString()
            //get the closerLook value and display it in this location
            if (runner.runner_stats?.drf?.closerLook == "N/A"){
                // Only the exact text N/A gets the prompt; a null closerLook takes the else branch
                // and leaves the view with no text.
                view.findViewById<TextView>(R.id.closelook).text = "Get EasyForm"
            }else{
                view.findViewById<TextView>(R.id.closelook).text = runner.runner_stats?.drf?.closerLook
            }

            //workout values render

            val firstWorkoutColumn = view.findViewById<LinearLayout>(R.id.firstWorkoutColumn)
            val secondWorkoutColumn = view.findViewById<LinearLayout>(R.id.secondWorkoutColumn)
            val work_outs: List<Workout>? = runner.workouts

            // Even indexes go to the first column and odd ones to the second, so five workouts
            // split three and two; a null list adds nothing.
            work_outs?.forEachIndexed{ index, it ->
                val dateFormat = SimpleDateFormat("MMMdd")
                // Rank 3 of 12 gives 3/12; missing parts stay blank, so with no ranking the score
                // is just a slash.
                val score = StringBuilder().append(it.ranking?.rank?.toString() ?: "").append("/").append(it.ranking?.total?.toString() ?: "").toString()
                // The timing value is divided by 100 before display, and an absent timing leaves
                // the slot empty.
                val time = it.timing?.let { (it/100).toString() } ?: ""
                val workoutView = TextView(context).apply {
                    gravity = Gravity.CENTER
                    setTextColor(ContextCompat.getColor(context, R.color.basic_white))
                    typeface = ResourcesCompat.getFont(context, R.font.montserrat)
                    // Order is date, track id, distance in lower case, condition, then a space, a
                    // colon, the time, a space and the score; each missing part leaves an empty
                    // slot between the spaces.
                    text = StringBuilder().append(dateFormat.format(it.date))
                        .append(" ")
                        .append(it.track?.id ?: "")
                        .append(" ")
                        .append(it.track?.distance?.toLowerCase() ?: "")
                        .append(" ")
                        .append(it.track?.condition ?: "")
                        .append(" :")
                        .append(time)
                        .append(" ")
                        .append(score)
                        .toString()
                    val string = SpannableString(text)
                    // Bold starts after the first three characters and stops 3 plus the score's
                    // length before the end. With score 3/12 and 30 characters of text, indexes 3
                    // to 23 are bold and the last 7 characters stay regular. With a five-character
                    // date prefix, the fixed parts give at least 11 characters plus the time and
                    // the score. The end is therefore at least 8 plus the time's length, and the
                    // range stays valid even when every field is blank.
                    string.setSpan(StyleSpan(Typeface.BOLD), 3, string.length - (3 + score.length), 0)
                    text = string
                }
                if (index % 2 == 0) {firstWorkoutColumn.addView(workoutView)}
                else {secondWorkoutColumn.addView(workoutView)}
            }

        }

        /**
         * Matches case-insensitively, so d gives Dirt; any other code gives an empty string.
         */
        fun getSurfaceString(surface: String): String {
            if (surface.toUpperCase() == "D") return "Dirt"
            if (surface.toUpperCase() == "T") return "Turf"

            return ""
        }

        /**
         * The risk text is lowercased; a null risk becomes 0 and shows as N/A, like a stored 0.
         */
        fun getRiskValue(runner: Runner): String {
            val riskValue = runner.runner_stats?.risk?.toLowerCase()?: "0"
            if (riskValue == "0") return "N/A"
            return riskValue
        }

        /**
         * Only makes views visible and never hides any. A live game shows just the leaderboard
         * header and leaves the banner untouched; any other game shows the finished view and picks
         * banner text by state.
         */
        fun getCongratulationBanner(view: View, activity: Activity, game: Game, isWinner: Boolean) {
            if (game.isLive) {
                view.findViewById<ConstraintLayout>(R.id.leaderboard_header)?.apply {
                    visibility = View.VISIBLE
                }
            }  else {
                view.findViewById<LinearLayout>(R.id.finished_game_view)?.apply {
                    visibility = View.VISIBLE
                }

                if (game.state == Game.State.CANCELLED) {
                    // Unlike the two containers, the banner text view is used without a null
                    // check, so the layout for games that are not live must contain it.
                    view.findViewById<TextView>(R.id.finished_game_banner_text).apply {
                        text = activity.resources?.getString(R.string.leaderbaord_cancelled_game_msg)
                    }
                } else if (game.state == Game.State.RESULTS_PENDING) {
                    view.findViewById<TextView>(R.id.finished_game_banner_text).apply {
                        text = activity.resources?.getString(R.string.leaderboard_pending_final_scores_msg)
                    }
                } else if (game.state == Game.State.FINISHED) {
                    view.findViewById<TextView>(R.id.finished_game_banner_text).apply {
                        // Only FINISHED separates winners from other players; cancelled and
                        // pending games give every player the same message.
                        text = if (isWinner) {
                            activity.resources?.getString(R.string.leaderboard_finished_game_winner_msg)
                        } else {
                            activity.resources?.getString(R.string.leaderboard_finished_game_msg)
                        }
                    }
                } else {
                    // States other than the three named ones get the same pending-scores text as
                    // RESULTS_PENDING.
                    view.findViewById<TextView>(R.id.finished_game_banner_text).apply {
                        text = activity.resources?.getString(R.string.leaderboard_pending_final_scores_msg)
                    }
                }
            }
        }

        fun changeDistanceToMileFurlong(distance: String) : String {
            return distance
        }
    }
}
