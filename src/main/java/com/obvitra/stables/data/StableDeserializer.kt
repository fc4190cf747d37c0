/*
 * Builds a Stable from a Gson JSON object by starting from a blank Stable() and copying only id,
 * game (into game_id), user and is_submitted.
 */
package com.obvitra.stables.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obvitra.stables.data.models.Stable
import java.lang.reflect.Type

class StableDeserializer: JsonDeserializer<Stable> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Stable {

        val stable = Stable()
        // A null json gives back the blank Stable, while each of the four keys must be present for
        // the reads below.
        val apiStable = json?.asJsonObject

        apiStable?.let { it ->
            stable.id = it.get("id").asInt
            stable.game_id = it.get("game").asInt
            stable.user = it.get("user").asInt
            stable.is_submitted = it.get("is_submitted").asBoolean

        }

        return stable
    }

}
