package com.obvitra.common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import java.text.DecimalFormat

/**
 * Formatting and saddle cloth colours shared by the screens; StableUIUtils applies the colours to a
 * stable's views.
 */
class UIUtils {
    companion object {
        /**
         * Not thread-safe, like the formatters in CommonUIUtils; main-thread use only.
         */
        val POINTS_FORMATTER = DecimalFormat("#,##0.##")
        /**
         * At most one decimal: 42.56 -> "42.6", 40.0 -> "40". Grouping and decimal symbols follow
         * the default locale, as they do for POINTS_FORMATTER.
         */
        private val PERCENT_FORMATTER = DecimalFormat("#,##0.#")

        /**
         * Background and number colours of the US saddle cloths, by program number 1 to 20.
         */
        private val SADDLE_CLOTHS = arrayOf(
            Pair("#E4002B", "#FFFFFF"), Pair("#FFFFFF", "#000000"), Pair("#0033A0", "#FFFFFF"),
            Pair("#FFD100", "#000000"), Pair("#00843D", "#FFFFFF"), Pair("#000000", "#FFD100"),
            Pair("#FF6F00", "#000000"), Pair("#F8A3BC", "#000000"), Pair("#40E0D0", "#000000"),
            Pair("#6A1B9A", "#FFFFFF"), Pair("#9E9E9E", "#E4002B"), Pair("#C6FF00", "#000000"),
            Pair("#6D4C41", "#FFFFFF"), Pair("#800000", "#FFD100"), Pair("#C3B091", "#000000"),
            Pair("#87CEEB", "#E4002B"), Pair("#000080", "#FFFFFF"), Pair("#228B22", "#FFD100"),
            Pair("#3B3B6D", "#FFFFFF"), Pair("#FF00FF", "#FFD100")
        )

        /**
         * The harness saddle cloths, by program number 1 to 15; 10 and 12 are drawn by the callers
         * with their diagonal drawables.
         */
        private val HARNESS_SADDLE_CLOTHS = arrayOf(
            Pair("#E4002B", "#FFFFFF"), Pair("#0033A0", "#FFFFFF"), Pair("#FFFFFF", "#E4002B"),
            Pair("#00843D", "#FFFFFF"), Pair("#000000", "#FFFFFF"), Pair("#FFD100", "#000000"),
            Pair("#F8A3BC", "#000000"), Pair("#9E9E9E", "#E4002B"), Pair("#6A1B9A", "#FFFFFF"),
            Pair("#000080", "#FFFFFF"), Pair("#87CEEB", "#000000"), Pair("#E4002B", "#FFFFFF"),
            Pair("#FF6F00", "#000000"), Pair("#6D4C41", "#FFFFFF"), Pair("#C6FF00", "#000000")
        )

        /**
         * A missing or unknown program number gets a grey cloth with a white number.
         */
        private val UNKNOWN_SADDLE_CLOTH = Pair("#9AA5B1", "#FFFFFF")

        /**
         * Program number n is index n - 1; null, 0, negatives and numbers past the table get the
         * grey cloth. E.g. 3 picks the third pair.
         */
        private fun saddleCloth(cloths: Array<Pair<String, String>>, programNumber: Int?): Pair<String, String> =
            cloths.getOrNull((programNumber ?: 0) - 1) ?: UNKNOWN_SADDLE_CLOTH

        /**
         * context is not used; every colour comes from the hex strings above.
         */
        fun getSaddleClothColor(context: Context?, programNumber: Int?): ColorDrawable =
            ColorDrawable(Color.parseColor(saddleCloth(SADDLE_CLOTHS, programNumber).first))

        /**
         * The second value of each pair is the colour of the printed number.
         */
        fun getSaddleClothTextColor(context: Context?, programNumber: Int?): Int =
            Color.parseColor(saddleCloth(SADDLE_CLOTHS, programNumber).second)

        /**
         * Harness numbers index the 15-entry table, so 16 and up get the grey cloth.
         */
        fun getSaddleClothColorForHarness(context: Context?, programNumber: Int?): ColorDrawable =
            ColorDrawable(Color.parseColor(saddleCloth(HARNESS_SADDLE_CLOTHS, programNumber).first))

        fun getSaddleClothTextColorForHarness(context: Context?, programNumber: Int?): Int =
            Color.parseColor(saddleCloth(HARNESS_SADDLE_CLOTHS, programNumber).second)

        /**
         * A missing score shows as 0.
         */
        fun formatPoints(score: Float?): String = POINTS_FORMATTER.format(score ?: 0f)

        /**
         * Long scores are formatted directly, without passing through Float.
         */
        fun formatPoints(score: Long?): String = POINTS_FORMATTER.format(score ?: 0L)

        /**
         * The value is already a percentage: 42.5 -> "42.5%".
         */
        fun formatPercent(percent: Float?): String = PERCENT_FORMATTER.format(percent ?: 0f) + "%"

        fun expandView(view: View?) {
            // Only the visibility changes; there is no animation.
            view?.visibility = View.VISIBLE
        }

        fun collapseView(view: View?) {
            // GONE also frees the view's layout space, unlike INVISIBLE.
            view?.visibility = View.GONE
        }
    }
}
