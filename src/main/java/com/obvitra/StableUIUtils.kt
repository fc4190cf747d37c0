package com.obvitra

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvitra.common.UIUtils
import com.obvitra.stables.data.models.Stable

/**
 * UI Utils belonging to the Application module
 */
class StableUIUtils {

    companion object {
        private var textColor: Int? = null
        /**
         * Sets the race info background and the race and card number text color from the saddle
         * cloth number; a null number is passed through to the color lookups.
         */
        fun getSaddleClothColor(view: View, context: Context, stable: Stable, programNumberAsInt: Int?) {

            // Gets the saddle cloth colors for harness as a gradient of colors along a diagonal.
            // On non-harness tracks, gets a single color for the saddle cloth background
            if (stable.game_obj?.isGameHarness == true) {
                // Saddles 10 and 12 have special background images, otherwise the diagonal color depends on the saddle cloth number
                val raceInfoContainer =  view.findViewById<LinearLayout>(R.id.race_info_container)
                // Harness saddles 12 and 10 use fixed diagonal drawables; all other numbers take a
                // computed harness gradient.
                if ((programNumberAsInt == 12) && raceInfoContainer != null) {
                    raceInfoContainer.background =  ContextCompat.getDrawable(context, R.drawable.diagonal_color)
                } else if ((programNumberAsInt == 10) && raceInfoContainer != null) {
                    raceInfoContainer.background =  ContextCompat.getDrawable(context, R.drawable.diagonal_color_saddle10)
                } else {
                    raceInfoContainer?.background = UIUtils.getSaddleClothColorForHarness(context, programNumberAsInt)
                }
                // The text color is kept in a shared companion field, so the last call decides it
                // for both paths.
                textColor = UIUtils.getSaddleClothTextColorForHarness(context, programNumberAsInt)
            } else {
                view.findViewById<LinearLayout>(R.id.race_info_container)
                    ?.setBackground(UIUtils.getSaddleClothColor(context, programNumberAsInt))

                textColor = UIUtils.getSaddleClothTextColor(context, programNumberAsInt)
            }

            // The cast fails if the color lookup returned null.
            view.findViewById<TextView>(R.id.raceCardNumber)
                ?.setTextColor(textColor as Int)
            view.findViewById<TextView>(R.id.raceNumber)
                ?.setTextColor(textColor as Int)
        }
    }
}
