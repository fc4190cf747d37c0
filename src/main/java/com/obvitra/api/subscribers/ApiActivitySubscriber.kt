/*
 * Shows one loading dialog while API work reported over the event bus is in progress. The counter
 * and timer live in the companion object, so every instance shares them. The first start shows the
 * dialog, and each start restarts a 60-second timer. A finish lowers the count, and at zero it
 * dismisses the dialog and cancels the timer.
 */
package com.obvitra.api.subscribers

import android.app.Activity
import android.os.CountDownTimer
import android.util.Log
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ApiActivitySubscriber(private val activity: Activity) {
    companion object {
        /**
         * In milliseconds: unless it is cancelled, onFinish resets the count and closes the dialog
         * this long after the latest start.
         */
        const val MAX_ACTIVITY_TIME = 60000L
        private var activityTimer: CountDownTimer? = null
        internal var apiActivityCount = 0

        @Synchronized
        private fun updateActivityCount(valueToAdd: Int) {
            apiActivityCount += valueToAdd
        }

        @Synchronized
        internal fun clearActivityCount() {
            apiActivityCount = 0
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onApiActivityStartedEvent(event: ApiActivityStartedEvent) {
        Log.i("ActivityTest", "Activity Started: $apiActivityCount: " + event.msg)
        if (apiActivityCount == 0) {
            WaitDialog.show(activity, "Loading")
        }
        // Cancelling before replacing keeps one countdown running, so each start restarts the
        // window.
        activityTimer?.cancel()

        // Safety net: dismisses the loading dialog if activity never reports completion
        activityTimer = object : CountDownTimer(MAX_ACTIVITY_TIME, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Runs each second, so if the count has been cleared elsewhere the dialog closes
                // early.
                if (apiActivityCount == 0) {
                    Log.i("ApiActivity", "Dialog killed by timer onTick()")
                    cancel()
                    WaitDialog.dismiss()
                }
            }

            override fun onFinish() {
                Log.i("ApiActivity", "Dialog killed by timer onFinish()")
                clearActivityCount()
                WaitDialog.dismiss()
            }
        }
        activityTimer!!.start()

        updateActivityCount(1)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onApiActivityFinishedEvent(event: ApiActivityFinishedEvent) {
        Log.i("ActivityTest", "Activity Finished: $apiActivityCount: msg: " + event.msg)
        updateActivityCount(-1)
        // An unmatched finish would push the count below zero, and clamping it to 0 lets the next
        // start show the dialog again.
        if (apiActivityCount <= 0) {
            apiActivityCount = 0
            WaitDialog.dismiss()

            activityTimer?.cancel()
        }
    }
}
