// Stand-in for com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder of the SpinnerDatePicker library
// (served by no registry): collects the options of a DatePickerDialog. Months count from 0.
package com.tsongkha.spinnerdatepicker

import android.content.Context
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Setters store options and return the builder for chaining; build() throws NullPointerException
 * unless context and callback were set. Unset dates default to 1 January 1980, between 1900 and
 * 2100.
 */
class SpinnerDatePickerDialogBuilder {
    private var context: Context? = null
    private var callback: DatePickerDialog.OnDateSetListener? = null
    private var dialogTheme = 0
    private var spinnerTheme = 0
    private var showTitle = true
    private var showDay = true
    private var date: Calendar = GregorianCalendar(1980, 0, 1)
    private var minDate: Calendar = GregorianCalendar(1900, 0, 1)
    private var maxDate: Calendar = GregorianCalendar(2100, 11, 31)

    fun context(context: Context?) = apply { this.context = context }
    fun callback(callback: DatePickerDialog.OnDateSetListener) = apply { this.callback = callback }
    fun dialogTheme(theme: Int) = apply { dialogTheme = theme }
    fun spinnerTheme(theme: Int) = apply { spinnerTheme = theme }
    fun showTitle(show: Boolean) = apply { showTitle = show }
    fun showDaySpinner(show: Boolean) = apply { showDay = show }
    fun defaultDate(year: Int, month: Int, day: Int) = apply { date = GregorianCalendar(year, month, day) }
    fun minDate(year: Int, month: Int, day: Int) = apply { minDate = GregorianCalendar(year, month, day) }
    fun maxDate(year: Int, month: Int, day: Int) = apply { maxDate = GregorianCalendar(year, month, day) }

    fun build() = DatePickerDialog(context!!, dialogTheme, spinnerTheme, callback!!, date, minDate, maxDate, showTitle, showDay)
}
