/*
 * Listens on the main thread for DateFilterItemSelected events and only writes a debug log line
 * with the selected date.
 */
package com.obvitra.tracks.subscribers

import android.util.Log
import com.obvitra.tracks.components.DateFilterItemSelected
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DateFilterSubcriber {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDateFilterItemSelected(event: DateFilterItemSelected) {
        Log.println(Log.DEBUG, "TEST", "DateItemSelected!! " + event.date?.toString())
    }

}
