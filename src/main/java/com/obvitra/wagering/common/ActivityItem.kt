/*
 * Fills one row of the wagering activity list from an Activity. It sets the formatted amount and
 * its color and the type text, and it shows a status that reads "pending" only for pending
 * withdrawals.
 */
package com.obvitra.wagering.common

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.wagering.data.models.Activity
import com.obvitra.wagering.data.models.TransactionType
import java.text.DecimalFormat

/**
 * In an English locale, 1234.5 formats as "+ 1,234.50"; the plus sign and space are literal
 * pattern text.
 */
val DEPOSIT_FORMATTER = DecimalFormat("+ #,##0.00")
/**
 * Same grouping and two decimals but no sign, so 1234.5 gives "1,234.50".
 */
val WITHDRAWAL_FORMATTER = DecimalFormat("#,##0.00")

class ActivityItem(var view: LinearLayout) : RecyclerView.ViewHolder(view) {

    /**
     * Debits (placed bets, service fees, withdrawals) are shown in white without a sign; every
     * other type is shown in green with a plus sign. A missing amount shows as 0.00.
     */
    fun bind(context: Context?, activity: Activity?) {
        // Both values are assigned in each branch below, so every bind sets the amount and the
        // color.
        val formattedAmount: String
        val textColor: Int
        if (activity?.transactionType == TransactionType.PLACEDBET
                || activity?.transactionType == TransactionType.SERVICEFEE
                || activity?.transactionType == TransactionType.WITHDRAWAL) {
            formattedAmount = WITHDRAWAL_FORMATTER.format(activity.transactionAmount ?: 0.0)
            // context must be non-null here and in the other branch, or bind throws.
            textColor = ContextCompat.getColor(context!!, R.color.basic_white)
        } else {
            formattedAmount = DEPOSIT_FORMATTER.format(activity?.transactionAmount ?: 0.0)
            textColor = ContextCompat.getColor(context!!, R.color.basic_green)
        }

        view.findViewById<TextView>(R.id.activity_amount_txt)?.let{
            it.text = formattedAmount
        }

        view.findViewById<TextView>(R.id.activity_amount_txt)?.let{
            it.setTextColor(textColor)
        }

        view.findViewById<TextView>(R.id.activity_type_txt)?.let{
            it.text = activity?.typeStr
        }

        // The status is compared in lower case, so "Pending" and "PENDING" also match; a null
        // status counts as not pending.
        if (activity?.transactionType == TransactionType.WITHDRAWAL
                && (activity.transactionStatus?.toLowerCase() ?: "") == "pending") {
            view.findViewById<TextView>(R.id.activity_status_txt)?.let{
                it.text = "pending"
            }
        } else {
            // Clearing the text keeps a recycled row from showing an earlier "pending".
            view.findViewById<TextView>(R.id.activity_status_txt)?.let{
                it.text = ""
            }
        }
    }
}
