/*
 * Shared display formatters: currency with and without cents, two date patterns, and a payout
 * label.
 */
package com.obvitra

import java.text.DecimalFormat
import java.text.SimpleDateFormat

class CommonUIUtils {
    companion object {
        val CURRENCY_FORMATTER = DecimalFormat("$#,##0.00")
        val CURRENCY_FORMATTER_NO_DECIMAL = DecimalFormat("$#,###")
        val gamePayout = "Projected Payouts"
        val dateFormat = SimpleDateFormat("M/dd/yy")
        val dateFormatDiff = SimpleDateFormat("yyyy-MM-dd")
    }
}
