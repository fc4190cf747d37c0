/*
 * Turns a racecard JSON object into a Racecard. Id and race date are read directly, while track,
 * races and timestamps go through the Gson context. Runners are handed to a new RunnerDeserializer
 * directly. Each parsed race gets its parent racecard through init before it is added, and
 * racecard.init runs last, once races and runners are filled. A null JSON element yields an empty
 * Racecard.
 */
package com.obvitra.racecards.data

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obvitra.racecards.data.models.Race
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.racecards.data.models.Runner
import com.obvitra.tracks.data.models.Track
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date

class RacecardDeserializer : JsonDeserializer<Racecard> {

  override public fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext?): Racecard {
    var racecard: Racecard = Racecard()
    val racecardJsonObject:JsonObject? = json?.asJsonObject
    val dateformat = SimpleDateFormat("yyyy-MM-dd")

    if (racecardJsonObject != null) {
      // The id is required here: a missing key makes asInt throw.
      racecard.id = racecardJsonObject.get("id").asInt
      // A missing race_date key leaves the field null; otherwise the string is parsed with the
      // local yyyy-MM-dd format.
      racecard.race_date = racecardJsonObject.get("race_date")?.asString?.let { dateformat.parse(it) }
      racecard.track = context?.deserialize<Track>(
        racecardJsonObject.get("track"), Track::class.java)

      val racesJson: JsonArray = racecardJsonObject.get("races").getAsJsonArray()
      racesJson?.also {
        for (raceJson in it) {
          val race: Race? = context?.deserialize<Race>(raceJson, Race::class.java)
          // When the context is null, a blank Race is added instead, so races keeps one entry per
          // JSON element.
          race?.run { this.init(racecard); racecard.races.add(this); } ?: racecard.races.add(Race())
        }
      }

      val runnersJson: JsonArray? = racecardJsonObject.get("runners").getAsJsonArray()
      runnersJson?.also {
        for (runnerJson in it) {
          // A null result becomes a blank Runner, so runners stays the same length as the JSON
          // array.
          val runner: Runner? = RunnerDeserializer().deserialize(runnerJson, Runner::class.java, context)
          racecard.runners.add(runner ?: Runner())
        }
      }

      racecard.created_at = context?.deserialize<Date>(racecardJsonObject.get("created_at"), Date::class.java)
      racecard.updated_at = context?.deserialize<Date>(racecardJsonObject.get("updated_at"), Date::class.java)

      // Called after races and runners are populated, so init sees the complete lists.
      racecard.init()
    }
    return racecard
  }

}
