/*
 * Groups one event's identifiers, start and end times, place, status, VOD flag, a nested GeoRule
 * and its streams.
 */
package com.obvitra.stables.data.models

/**
 * Times stay raw strings, and only Streams may be null, so code that reads it must handle null.
 */
data class EventInfo(
    val ID: Int,
    val ContentTypeID: Int,
    val EventNumber: Int,
    val EventType: String,
    val StartDateTime: String,
    val EndDateTime: String,
    val Description: String,
    val Location: String,
    val VenueCode: String,
    val Country: String,
    val LiveEventStatus: String,
    val VOD: Boolean,
    val GeoRule: GeoRule,
    val Streams: List<Stream>?
)
