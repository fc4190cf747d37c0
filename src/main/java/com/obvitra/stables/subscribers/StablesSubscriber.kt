/*
 * Routes two EventBus events to StablesFragment on the main thread: a list change triggers a full
 * UI refresh, a single-stable change a targeted update.
 */
package com.obvitra.stables.subscribers

import com.obvitra.stables.StablesFragment
import com.obvitra.stables.event.StableUpdatedEvent
import com.obvitra.stables.event.UserStablesUpdatedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("unused")
class StablesSubscriber(var stablesFragment: StablesFragment) {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserStablesUpdated(userStablesUpdatedEvent: UserStablesUpdatedEvent) = stablesFragment.refreshUI()

    /**
     * The stable is passed through unchanged, so updateStable may receive null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStableUpdated(stableUpdatedEvent: StableUpdatedEvent) = stablesFragment.updateStable(stableUpdatedEvent.stable)
}
