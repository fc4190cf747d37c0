// Stand-in for com.tsongkha.spinnerdatepicker.DatePickerDialog of the SpinnerDatePicker library (served by no
// registry): a dialog around a DatePicker that hands the picked date to its listener on OK.
package com.tsongkha.spinnerdatepicker

import android.content.Context
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import java.text.DateFormat
import java.util.Calendar

class DatePickerDialog(
    context: Context, theme: Int, spinnerTheme: Int, listener: OnDateSetListener,
    date: Calendar, minDate: Calendar, maxDate: Calendar, showTitle: Boolean, showDay: Boolean
) : AlertDialog(context, theme) {

    interface OnDateSetListener {
        /** monthOfYear counts from 0. */
        fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int)
    }

    init {
        val wheels = if (spinnerTheme != 0) ContextThemeWrapper(getContext(), spinnerTheme) else getContext()
        val picker = DatePicker(wheels, date, minDate, maxDate, showDay)
        if (showTitle) {
            picker.onDateChanged = { setTitle(DateFormat.getDateInstance().format(it.time)) }
            setTitle(DateFormat.getDateInstance().format(date.time))
        }
        setView(picker)
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok)) { _, _ ->
            listener.onDateSet(picker, picker.year, picker.month, picker.dayOfMonth)
        }
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel)) { _, _ -> }
    }
}
