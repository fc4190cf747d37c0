package com.obvitra.tracks.data.models.events

/**
 * Class to indicate that the Tracks have been updated.
 * Can be used to update views.
 *
 */


class TracksUpdatedEvent
