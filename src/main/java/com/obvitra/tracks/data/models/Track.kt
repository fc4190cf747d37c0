/*
 * Holds one track record with every field nullable and defaulted, so a no-argument Track() exists;
 * SerializedName maps the snake_case JSON keys, and the class implements Serializable.
 */
package com.obvitra.tracks.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * Dates and the descriptive fields default to null, while code, name, country and timezone default
 * to an empty string.
 */
data class Track(

        var id: Int? = null,

        var code: String? = "",

        var name: String? = "",

        var country: String? = "",

        @SerializedName("created_at")
        var createdAt: Date? = null,

        @SerializedName("updated_at")
        var updatedAt: Date? = null,

        var timezone: String? = "",

        var location: String? = null,

        var opened: String? = null,

        var nickname: String? = null,

        var distance: String? = null,

        @SerializedName("notable_race")
        var notableRace: String? = null,

        @SerializedName("triple_crown_winners")
        var tripleCrownWinners: String? = null): Serializable
