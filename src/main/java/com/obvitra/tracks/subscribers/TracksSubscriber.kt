/*
 * Relays EventBus events to the TracksFragment it wraps: track updates refresh the fragment on the
 * main thread, and game and stable events reach its presenter.
 */
package com.obvitra.tracks.subscribers

import com.obvitra.games.events.EnterGameEvent
import com.obvitra.games.events.ShowUserStable
import com.obvitra.tracks.TracksFragment
import com.obvitra.tracks.data.models.events.TracksUpdatedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Class that subscribes to and deals with events that are received over the EventBus.
 */

internal class TracksSubscriber(private val fragment: TracksFragment) {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTracksUpdated(event: TracksUpdatedEvent) {
        fragment.updateTracks()
    }

    /**
     * With no thread mode given, EventBus delivers on the posting thread; an event with a null
     * game is dropped silently.
     */
    @Subscribe
    fun onEnterGame(event: EnterGameEvent) {
        event.game?.let { fragment.presenter.createStableForUser(it) }
    }

    @Subscribe
    fun showUserStable(event: ShowUserStable) {
        event.stable?.let { fragment.presenter.goToUserStable(it) }
    }
}
