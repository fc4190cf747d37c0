/*
 * Turns a JSON object into a Track by hand: it starts from a default Track, copies each plain
 * field as a string or int, then parses the two timestamps with Joda's basic ISO date format and
 * converts them to java.util.Date.
 */
package com.obvitra.tracks.data.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import org.joda.time.format.ISODateTimeFormat

class TrackDeserializer: JsonDeserializer<Track> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Track {

        // If json is null, this default-built Track is returned unchanged.
        var track: Track = Track()

        // read the element as a json object
        val obj = json?.asJsonObject
        if (obj != null) {
            // A missing key gives null from get, so the field becomes null, replacing any
            // empty-string default.
            track.id = obj.get("id")?.asInt
            track.code = obj.get("code")?.asString
            track.name = obj.get("name")?.asString
            track.country = obj.get("country")?.asString
            track.timezone = obj.get("timezone")?.asString

            track.location = obj.get("location")?.asString
            track.opened = obj.get("opened")?.asString
            track.nickname = obj.get("nickname")?.asString
            track.distance = obj.get("distance")?.asString
            track.notableRace = obj.get("notable_race")?.asString
            track.tripleCrownWinners = obj.get("triple_crown_winners")?.asString

            // basic ISO date, "yyyyMMdd"
            val createdAtString = obj.get("created_at")?.asString
            // basicDate expects eight digits, year then month then day, with no separators; the
            // result is midnight of that day in the default time zone.
            track.createdAt = ISODateTimeFormat.basicDate().parseDateTime(createdAtString).toDate()
            val updatedAtString = obj.get("updated_at")?.asString
            track.updatedAt = ISODateTimeFormat.basicDate().parseDateTime(updatedAtString).toDate()
        }

        return track
    }

    private fun getValueOrNull(json: JsonElement, type: Any): Any? {
        return if (!json.isJsonNull())
            null
        else
            if (type == String.Companion) {
                json.asString
            } else if (type == Int.Companion) {
                json.asString
            } else if (type == Boolean.Companion) {
                json.asBoolean
            } else {
                json.asJsonObject
            }
    }
}
