/*
 * Compares UIUtils' point and percent formats and ActivityUtils' ordinals with fixed expected
 * strings, covering nulls, whole and fractional values and the teen exceptions.
 */
package com.obvitra.common

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

/** Points, percentages and ordinals as the leaderboards, profiles and stable lists show them. */
class FormattingTest {
    @Test
    fun pointsAndPercent() {
        // The expected strings use the US grouping comma and decimal point, so the default locale
        // is fixed first.
        Locale.setDefault(Locale.US)
        assertEquals(listOf("0", "0", "12", "12.5", "1,234.57"),
            listOf(UIUtils.formatPoints(null as Float?), UIUtils.formatPoints(null as Long?), UIUtils.formatPoints(12L),
                UIUtils.formatPoints(12.5f), UIUtils.formatPoints(1234.567f)))
        assertEquals(listOf("0%", "33.3%", "100%"), listOf(UIUtils.formatPercent(null), UIUtils.formatPercent(33.333f), UIUtils.formatPercent(100f)))
    }

    @Test
    fun ordinals() {
        // 11, 12, 13 and 111 take th even though they end in 1, 2 and 3, while 101 takes st.
        assertEquals(listOf("1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd", "23rd", "101st", "111th"),
            listOf(1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 101, 111).map { ActivityUtils.ordinalOf(it) })
    }
}
