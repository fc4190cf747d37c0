/*
 * A row of a month item followed by clickable date items, where selecting one reports the date and
 * the month item stands for "no date". curSelectedItem holds the selection, null meaning the month
 * is selected. Each click updates it, calls the registered callback and posts
 * DateFilterItemSelected on EventBus. Items get their dates only from setDateOnFilters, so
 * getAllDates, setSelectedDate and setDisabledDates work on the dates it last assigned.
 * disableInactive reads the activated flags that setDisabledDates sets.
 */
package com.obvitra.tracks.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obvitra.BuildConfig
import com.obvitra.R
import com.obvitra.racecards.data.models.Racecard

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus

class DateFilterComponent @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Null means the month item is the selection.
     */
    private var curSelectedItem: DateFilterItem? = null
    private var dateItemSelectedCallback: DateItemSelectedCallback? = null
    private var layout: LinearLayout? = null
    private val dateItems = ArrayList<DateFilterItem>()

    init {
        initView()
    }

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        // Inflating with this as root attaches the layout to this view and returns the root, so
        // layout is this component. The date items added later therefore sit among its own
        // children.
        layout = inflater.inflate(R.layout.component_date_filter, this) as LinearLayout

        initMonthView()
        initDateItemViews()
        // Starts with the month item selected and no date chosen.
        setSelectedDate(null)
    }

    private fun initMonthView() {
        val month = layout?.findViewById<LinearLayout>(R.id.month)
        month?.isActivated = true
        month?.isClickable = true
        month?.isSelected = false
        month?.background = ContextCompat.getDrawable(context, R.drawable.sd_date_filter_item_bg)
        month?.setOnClickListener {
            // Clicking the month only acts when a date is selected. It clears that date and
            // reports null.
            if (curSelectedItem != null) {
                curSelectedItem?.isSelected = false
                curSelectedItem = null
                month?.isSelected = true
                dateItemSelectedCallback?.onDateItemSelected(null)
                EventBus.getDefault().post(DateFilterItemSelected(null))
            }
        }
    }

    private fun initDateItemViews() {

        // The range is inclusive, giving five date items for the "us" flavor and three otherwise.
        for (i in 0..(if (BuildConfig.FLAVOR == "us") 4 else 2)) {
            val dateItem = DateFilterItem(context)
            dateItem.isActivated = false
            dateItem.isEnabled = true
            dateItem.isClickable = true
            dateItem.setOnClickListener {
                val clickedItem = it as DateFilterItem
                // Clicking the date already selected is ignored, since compareRaceDates returns 0
                // for it.
                if (Racecard.compareRaceDates(clickedItem.getDate(), curSelectedItem?.getDate(), false) != 0) {

                    // Whatever was selected before, the month or a date item, is deselected before
                    // the new item takes over.
                    if (curSelectedItem == null) {
                        layout?.findViewById<LinearLayout>(R.id.month)?.isSelected = false
                    } else {
                        curSelectedItem?.isSelected = false
                    }

                    curSelectedItem = clickedItem
                    clickedItem.isSelected = true

                    dateItemSelectedCallback?.onDateItemSelected(curSelectedItem?.getDate())
                    EventBus.getDefault().post(DateFilterItemSelected(curSelectedItem?.getDate()))
                }
            }

            dateItems.add(dateItem)
            layout?.addView(dateItem)
        }
    }

    /**
     * The month label shows the current month's short US name. Date items get consecutive days in
     * child order, so three items get today, tomorrow and the day after.
     */
    fun setDateOnFilters() {
        val c = Calendar.getInstance()
        c.time = Date()

        val monthTextView: TextView? = findViewById<LinearLayout>(R.id.month).findViewById(R.id.month_txt)
        monthTextView?.text = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US)

        for (i in 0 until childCount) {
            val curView = getChildAt(i)
            if (curView is DateFilterItem) {
                curView.setDate(c.time)
                c.add(Calendar.DATE, 1)
            }
        }
    }

    fun setDateItemSelectedCallback(dateItemSelectedCallback: DateItemSelectedCallback) {
        this.dateItemSelectedCallback = dateItemSelectedCallback
    }

    /**
     * Unlike a click, this changes the selection without calling the callback or posting an event.
     * A date that matches no item leaves the month deselected and the previous selection as it
     * was.
     */
    fun setSelectedDate(selectedDate: Date?) {
        if (selectedDate != null) {
            layout?.findViewById<LinearLayout>(R.id.month)?.isSelected = false
            for (dateItem in dateItems) {
                if (Racecard.compareRaceDates(dateItem.getDate(), selectedDate) == 0) {
                    curSelectedItem?.isSelected = false
                    curSelectedItem = dateItem
                    dateItem.isSelected = true
                }
            }
        } else {
            curSelectedItem?.isSelected = false
            curSelectedItem = null
            layout?.findViewById<LinearLayout>(R.id.month)?.isSelected = true
        }
    }

    fun getSelectedDate(): Date? {
        return curSelectedItem?.getDate()
    }

    /**
     * Dates are returned in item creation order, the same order setDateOnFilters assigns them.
     */
    fun getAllDates(): ArrayList<Date> {
        val allDates = ArrayList<Date>()

        for (dateItem in dateItems) {
            allDates.add(dateItem.getDate())
        }

        return allDates
    }

    /**
     * An item stays activated only when its date is absent from disabledDates. Items are still
     * clickable until disableInactive is called.
     */
    fun setDisabledDates(disabledDates: ArrayList<Date>) {
        for (dateItem in dateItems) {
            val foundDate = disabledDates.firstOrNull { g -> Racecard.compareRaceDates(g, dateItem.getDate()) == 0 }
            dateItem.isActivated = foundDate == null
        }
    }

    /**
     * Disabling also deselects the month item. Re-enabling leaves its selected state unchanged.
     */
    fun disableMonthItem(disable: Boolean) {
        layout?.findViewById<LinearLayout>(R.id.month)?.isActivated = !disable
        layout?.findViewById<LinearLayout>(R.id.month)?.isClickable = !disable
        layout?.findViewById<LinearLayout>(R.id.month)?.isEnabled = !disable

        if (disable) {
            layout?.findViewById<LinearLayout>(R.id.month)?.isSelected = !disable
        }
    }

    /**
     * Selects the first activated item without clearing the month or a previously selected item,
     * and without any callback or event.
     */
    fun setFirstAvailableDate() {
        for (dateItem in dateItems) {
            if (dateItem.isActivated) {
                dateItem.isSelected = true
                curSelectedItem = dateItem
                break
            }
        }
    }

    /**
     * Makes every deactivated item unclickable and disabled, and turns activated ones back on.
     */
    fun disableInactive() {
        for (dateItem in dateItems) {
            dateItem.isClickable = dateItem.isActivated
            dateItem.isEnabled = dateItem.isActivated
        }
    }
}
