/*
 * Carries an IsOK flag together with a nullable Error and a nullable EventInfo.
 */
package com.obvitra.stables.data.models

data class UkRaceEvent(
    val IsOK: Boolean,
    val Error: Error?,
    val EventInfo: EventInfo?
)
