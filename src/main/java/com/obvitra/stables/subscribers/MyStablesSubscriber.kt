/*
 * Relays user-stables change events from EventBus to MyStablesFragment, rebuilding its stable list
 * on the main thread.
 */
package com.obvitra.stables.subscribers

import com.obvitra.stables.MyStablesFragment
import com.obvitra.stables.event.UserStablesUpdatedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("unused")
class MyStablesSubscriber(var myStablesFragment: MyStablesFragment) {

    /**
     * MAIN thread mode lets the fragment's views be touched safely whatever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserStablesUpdated(userStablesUpdatedEvent: UserStablesUpdatedEvent) = myStablesFragment.initStablesList()
}
