/*
 * Converts a Stable into an outgoing JSON object. Id and game appear only when set, runners become
 * a flat array of runner ids, and later fields fall back to 0 or false when null.
 */
package com.obvitra.stables.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.data.models.Stable
import java.lang.reflect.Type

class StableSerializer: JsonSerializer<Stable> {

    override fun serialize(src: Stable?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        val retVal = JsonObject()

        src?.id?.let { retVal.add("id", JsonPrimitive(it))}

        src?.game_id?.let { retVal.add("game", JsonPrimitive(it))}

        // User is always written, as -1 when src or its user is null.
        retVal.add("user", JsonPrimitive(src?.user ?: -1))

//        Passing array of runner IDs

        val runnerArray = JsonArray()
        // A null runner list gives an empty runners array, so the key is always present.
        for (runner in src?.runnerObjects?: listOf<Runner>()){
            runnerArray.add(runner.id)
        }

        retVal.add("runners", runnerArray)

        retVal.add("score", JsonPrimitive(src?.score ?: 0f))
        retVal.add("rank", JsonPrimitive(src?.rank ?: 0))
        retVal.add("is_valid_at_start", JsonPrimitive(src?.is_valid_at_start ?: false))
        retVal.add("scratch_limit_reached", JsonPrimitive(src?.scratch_limit_reached ?: false))
        retVal.add("scratches_at_finish", JsonPrimitive(src?.scratches_at_finish ?: false))
        retVal.add("scable_count_at_finish", JsonPrimitive(src?.stable_count_at_finish ?: 0))
        // The timestamps and is_submitted go through the Gson context, and JsonObject.add stores a
        // null result as JsonNull, so these keys appear even when context is null.
        retVal.add("created_at", context?.serialize(src?.created_at))
        retVal.add("updated_at", context?.serialize(src?.updated_at))

        retVal.add("is_submitted", context?.serialize(src?.is_submitted))

        return retVal
    }

}
