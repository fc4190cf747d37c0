/*
 * Relays UserWageringAccountUpdated events from EventBus to the lobby fragment, which refreshes
 * its wagering UI; delivery happens on the main thread.
 */
package com.obvitra.lobby.subscribers

import com.obvitra.UserWageringAccountUpdated
import com.obvitra.lobby.LobbyFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LobbySubscriber(val lobbyFragment: LobbyFragment) {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserWageringAccountUpdated(event: UserWageringAccountUpdated) {
        lobbyFragment.refreshUserWageringUI()
    }
}
