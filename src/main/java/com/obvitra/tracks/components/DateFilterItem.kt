/*
 * A clickable tile that inflates its own layout, centres its children in a vertical stack, and
 * shows a short weekday name above a day-of-month number. setDate fills both labels and stores the
 * date, and getDate returns that stored date.
 */
package com.obvitra.tracks.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvitra.R
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateFilterItem : LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    init {
        initView(context)
    }

    private var storedDate: Date? = null

    private fun initView(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.component_date_filter_date_item, this)
        // Zero width with weight 1.2 makes a LinearLayout parent share its row among tiles by
        // weight rather than by the width of their content.
        this.layoutParams =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f)
        this.isClickable = true
        this.background = ContextCompat.getDrawable(context, R.drawable.sd_date_filter_item_bg)
        this.gravity = Gravity.CENTER
        this.orientation = VERTICAL
        this.setPadding(0, this.resources.getDimension(R.dimen.date_filter_item_padding_top).toInt(), 0, this.resources.getDimension(R.dimen.date_filter_item_padding_bottom).toInt())
    }

    fun setDate(date: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Locale.US keeps the names in English whatever the device language; a Monday the 7th
        // shows "Mon" over "7", taken in the default time zone.
        val day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US)
        val dayNum = calendar.get(Calendar.DAY_OF_MONTH)
        this.findViewById<TextView>(R.id.day_txt)?.text = day
        this.findViewById<TextView>(R.id.day_num)?.text = dayNum.toString()
        storedDate = date
    }

    fun getDate(): Date {
        // Before any setDate call this returns the current time, never null.
        return storedDate ?: Date()
    }
}
