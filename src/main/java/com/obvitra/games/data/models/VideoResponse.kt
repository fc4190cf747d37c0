/*
 * Holds an event's availability flag, id, status text and start and end times, and turns the
 * status text into a VideoStatus. The status getters build on each other, so the two Boolean
 * checks both read the value after a missing status has been defaulted.
 */
package com.obvitra.games.data.models

import java.io.Serializable

data class VideoResponse(
    var is_event_available: Boolean? = null,
    var event_id: Int? = null,
    var event_status: String? = null,
    var StartDateTime: String? = null,
    var EndDateTime: String? = null
) : Serializable {


    enum class VideoStatus(private val state: String) {
        NotYetAvailable("NotYetAvailable"),
        Available("Available"),
        Finished("Finished")
    }

    /**
     * valueOf needs the exact constant name and throws IllegalArgumentException for any other
     * text, including a different letter case such as "available"; a null status gives null.
     */
    val videoStatus:VideoStatus?
        get() = if (event_status != null) VideoStatus.valueOf(event_status!!) else null

    val videoStatusOrDefault: VideoStatus
        get() {
            // Returns the parsed status, or NotYetAvailable when the status is null, so callers
            // never handle null.
            return if (videoStatus==VideoStatus.Available) VideoStatus.Available else if (videoStatus==VideoStatus.Finished) VideoStatus.Finished else VideoStatus.NotYetAvailable
        }


    val isVideoStatusAvailable: Boolean
        get() {
            if (videoStatusOrDefault==VideoStatus.Available)
                return true
            return false
        }

    val isVideoStatusNotYetAvailable: Boolean
        get() {
            return if (videoStatusOrDefault==VideoStatus.NotYetAvailable)
                true
            else false
        }

}
