/*
 * EventBus subscriber that, for each CancelFragment event it receives, calls cancelFragment on the
 * WageringActivity it was built with.
 */
package com.obvitra.wagering.subscribers

import com.obvitra.wagering.WageringActivity
import com.obvitra.wagering.events.CancelFragment
import org.greenrobot.eventbus.Subscribe

class WageringSubscriber(private var activity: WageringActivity) {

    @Subscribe
    fun onCancelFragmentEvent(event: CancelFragment) {
        activity.cancelFragment()
    }
}
