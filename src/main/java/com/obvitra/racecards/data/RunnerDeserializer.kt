/*
 * Builds a Runner from a JSON object field by field and returns null when the element itself is
 * null. Scalars are read through JsonUtils.get with safe calls, so a null result leaves the field
 * null, while the flags default to false. Dates, pedigree, stats and nested lists go through the
 * Gson context. Nested structures are read only when the key is present with the expected object
 * or array shape. List entries the context can't produce become blank placeholders.
 * RacecardDeserializer calls this directly for each runner, and Gson uses it for standalone Runner
 * responses because the client registers it.
 */
package com.obvitra.racecards.data

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obvitra.common.JsonUtils.Companion.get
import com.obvitra.racecards.data.models.CareerStats
import com.obvitra.racecards.data.models.Pedigree
import com.obvitra.racecards.data.models.Performance
import com.obvitra.racecards.data.models.Runner
import com.obvitra.racecards.data.models.RunnerStats
import com.obvitra.racecards.data.models.Workout
import java.lang.reflect.Type
import java.util.Date

class RunnerDeserializer : JsonDeserializer<Runner> {

  /**
   * The nullable return lets a null input yield null; RacecardDeserializer swaps that for a blank
   * Runner.
   */
  override public fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext?): Runner? {
    var runner: Runner? = null
    val runnerJsonObject:JsonObject? = json?.asJsonObject
    if(runnerJsonObject != null) {
      runner = Runner()
      runner.id = get(runnerJsonObject, "id")?.asInt
      runner.external_id = get(runnerJsonObject, "external_id")?.asString
      runner.name = get(runnerJsonObject, "name")?.asString
      runner.racecard = get(runnerJsonObject, "racecard")?.asInt
      // scratched, coupled and disqualified fall back to false when get yields null, so these
      // flags are never null.
      runner.scratched = get(runnerJsonObject, "scratched")?.asBoolean ?: false
      runner.scratched_datetime = context?.deserialize<Date>(runnerJsonObject.get("scratched_datetime"), Date::class.java)
      runnerJsonObject.get("scratched_datetime")?.let {
        runner.scratched_datetime = context?.deserialize<Date>(it, Date::class.java)
      }
      runner.post_position = get(runnerJsonObject,"post_position")?.asInt
      runner.program_number = get(runnerJsonObject, "program_number")?.asString
      runner.trainer = get(runnerJsonObject, "trainer")?.asString
      runner.jockey = get(runnerJsonObject, "jockey")?.asString
      runner.owner = get(runnerJsonObject, "owner")?.asString
      runner.pedigree = context?.deserialize<Pedigree>(runnerJsonObject.get("pedigree"), Pedigree::class.java)
      runner.race_number = get(runnerJsonObject, "race_number")?.asInt
      runner.odds = get(runnerJsonObject, "odds")?.asString
      runner.salary = get(runnerJsonObject, "salary")?.asDouble
      runner.coupled = get(runnerJsonObject, "coupled")?.asBoolean ?: false
      runner.coupled_indicator = get(runnerJsonObject, "coupled_indicator")?.asString
      runner.created_at = context?.deserialize<Date>(runnerJsonObject.get("created_at"), Date::class.java)
      runner.updated_at = context?.deserialize<Date>(runnerJsonObject.get("updated_at"), Date::class.java)
      runner.margin = get(runnerJsonObject, "margin")?.asDouble
      runner.score = get(runnerJsonObject, "score")?.asString
      runner.finish = get(runnerJsonObject, "finish")?.asInt
      runner.disqualified = get(runnerJsonObject, "disqualified")?.asBoolean ?: false

      // Checking the key and its object shape first keeps an absent, null or mismatched
      // career_stats away from the context, and the field keeps its default.
      if(runnerJsonObject.keySet().contains("career_stats") && runnerJsonObject.get("career_stats").isJsonObject) {
        runner.career_stats = context?.deserialize<CareerStats>(runnerJsonObject.get("career_stats"), CareerStats::class.java)
      }

      if(runnerJsonObject.keySet().contains("past_performance") && runnerJsonObject.get("past_performance").isJsonArray) {
        val pastPerformanceArray: JsonArray = runnerJsonObject.get("past_performance").asJsonArray
        pastPerformanceArray?.also {
          for (pastPerformanceObject in it) {
            val performance: Performance? = context?.deserialize<Performance>(pastPerformanceObject, Performance::class.java)
            // With a null context each element adds a blank Performance, so the list length still
            // matches the JSON array; for example, three entries always give three items.
            performance?.run { runner?.past_performance?.add(this) } ?: runner?.past_performance?.add(Performance())
          }
        }
      }

      if(runnerJsonObject.keySet().contains("workouts") && runnerJsonObject.get("workouts").isJsonArray) {
        val workoutsArray: JsonArray = runnerJsonObject.get("workouts").asJsonArray
        for (workoutObject in workoutsArray) {
          val workout: Workout? = context?.deserialize<Workout>(workoutObject, Workout::class.java)
          // Same placeholder rule as past performances: one Workout per array element.
          workout?.run { runner?.workouts?.add(this) } ?: runner?.workouts?.add(Workout())
        }
      }

      // The JSON key formFigures fills runnerFormFigures, and only when present, so an absent key
      // keeps the Runner's default.
      if(runnerJsonObject.keySet().contains("formFigures")) {
        runner.runnerFormFigures = get(runnerJsonObject, "formFigures")?.asString
      }
      if(runnerJsonObject.keySet().contains("silkImage")) {
        // silkImage is replaced only by a non-null string, so the Runner's default survives a
        // missing value.
        if(get(runnerJsonObject, "silkImage")?.asString != null) {
          runner.silkImage = get(runnerJsonObject, "silkImage")?.asString
        }
      }


      // Unlike the nested blocks, these counts have no presence check and take whatever get
      // yields.
      runner.stable_count = get(runnerJsonObject, "stable_count")?.asInt
      runner.total_stables = get(runnerJsonObject, "total_stables")?.asInt


      // The JSON key custom_stats fills runner_stats, and only when it is an object.
      if(runnerJsonObject.keySet().contains("custom_stats") && runnerJsonObject.get("custom_stats").isJsonObject) {
        runner.runner_stats = context?.deserialize<RunnerStats>(runnerJsonObject.get("custom_stats"), RunnerStats::class.java)
      }

    }
    return runner
  }

}
