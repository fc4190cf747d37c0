/*
 * Shows Credit records in a RecyclerView, one inflated list_credit_activity row per item. Each
 * ViewHolder fills its row's date, amount and description fields on bind, and items only
 * accumulate through addItems.
 */
package com.obvitra.credit

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.credit.data.models.Credit
import java.text.SimpleDateFormat
import java.util.Locale

class CreditAdapter : RecyclerView.Adapter<CreditAdapter.ViewHolder>() {

    private val creditItems: MutableList<Credit> = ArrayList()

    private var context: Context? = null

    inner class ViewHolder(val view: LinearLayout) : RecyclerView.ViewHolder(view) {

        private var gameCredit: Credit? = null

        fun bind(creditBind: Credit?) {
            // Formats dates like "Mar 5, 2021", and Locale.US keeps the month names in English
            // whatever the device locale.
            val formatter = SimpleDateFormat("MMM d, yyyy", Locale.US)

            gameCredit = creditBind

            view.findViewById<TextView>(R.id.activity_date_txt).text =
                    formatter.format(gameCredit?.registeredOn)
            // The string template renders the amount with its own toString.
            view.findViewById<TextView>(R.id.activity_amount_txt).text =
                    "${gameCredit?.amount}"

            view.findViewById<TextView>(R.id.activity_comment_txt).text = gameCredit?.description
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context

        val itemView: LinearLayout =
                LayoutInflater.from(parent.context).inflate(R.layout.list_credit_activity, parent, false) as LinearLayout
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(creditItems[position])
    }

    override fun getItemCount(): Int {
        return creditItems.size
    }

    fun addItems(newCreditItems: List<Credit>) {
        // Appends after the existing items, so earlier positions keep their rows.
        creditItems += newCreditItems
    }
}
