// Stand-in for com.tsongkha.spinnerdatepicker.DatePicker of the SpinnerDatePicker library (served by no
// registry): month, day and year wheels that keep the date between a first and a last day.
package com.tsongkha.spinnerdatepicker

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.GregorianCalendar

class DatePicker(
    context: Context, date: Calendar, private val minDate: Calendar, private val maxDate: Calendar, showDay: Boolean
) : LinearLayout(context) {
    private val monthWheel = NumberPicker(context)
    private val dayWheel = NumberPicker(context)
    private val yearWheel = NumberPicker(context)
    private val monthNames = DateFormatSymbols.getInstance().shortMonths.copyOf(12)
    private var date: Calendar = date

    /** Called after each change, with the picked date. */
    var onDateChanged: ((Calendar) -> Unit)? = null

    val year get() = date.get(Calendar.YEAR)
    val month get() = date.get(Calendar.MONTH)
    val dayOfMonth get() = date.get(Calendar.DAY_OF_MONTH)

    init {
        gravity = Gravity.CENTER
        // The wheels always run month, day, year here, whereas the library orders them by the
        // locale's date format.
        for (wheel in listOf(monthWheel, dayWheel, yearWheel)) {
            addView(wheel)
            wheel.setOnValueChangedListener { _, _, _ -> set(yearWheel.value, monthWheel.value, dayWheel.value) }
        }
        if (!showDay) dayWheel.visibility = GONE
        set(year, month, dayOfMonth)
    }

    /** Picks the day (or the month's last day if it has fewer), kept between minDate and maxDate. */
    private fun set(year: Int, month: Int, day: Int) {
        val picked = GregorianCalendar(year, month, 1)
        picked.set(Calendar.DAY_OF_MONTH, minOf(day, picked.getActualMaximum(Calendar.DAY_OF_MONTH)))
        date = if (picked.before(minDate)) minDate else if (picked.after(maxDate)) maxDate else picked
        val firstYear = this.year == minDate.get(Calendar.YEAR)
        val lastYear = this.year == maxDate.get(Calendar.YEAR)
        val firstMonth = firstYear && this.month == minDate.get(Calendar.MONTH)
        val lastMonth = lastYear && this.month == maxDate.get(Calendar.MONTH)
        show(yearWheel, minDate.get(Calendar.YEAR), maxDate.get(Calendar.YEAR), this.year)
        show(monthWheel, if (firstYear) minDate.get(Calendar.MONTH) else 0,
            if (lastYear) maxDate.get(Calendar.MONTH) else 11, this.month, monthNames)
        show(dayWheel, if (firstMonth) minDate.get(Calendar.DAY_OF_MONTH) else 1,
            if (lastMonth) maxDate.get(Calendar.DAY_OF_MONTH) else date.getActualMaximum(Calendar.DAY_OF_MONTH), dayOfMonth)
        onDateChanged?.invoke(date)
    }

    private fun show(wheel: NumberPicker, first: Int, last: Int, value: Int, names: Array<String?>? = null) {
        wheel.displayedValues = null
        wheel.minValue = first
        wheel.maxValue = last
        wheel.displayedValues = names?.copyOfRange(first, last + 1)
        wheel.value = value
    }
}
