/*
 * Builds an Activity from a Gson JSON object by reading each field by key and mapping the register
 * and transaction strings onto enum constants by uppercasing them.
 */
package com.obvitra.wagering.data.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.util.Date

class UserAccountActivityDeserializer : JsonDeserializer<Activity> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Activity {
        val activity = Activity()

        // A null element yields an Activity with only its default field values.
        val jsonObject = json?.asJsonObject
        jsonObject?.let {
            // Uppercasing turns "bet" into BET and "placedBet" into PLACEDBET; a string matching
            // no constant makes valueOf throw IllegalArgumentException.
            activity.registerType = RegisterType.valueOf(
                jsonObject.get("registerType").asString.uppercase()
            )
            activity.sourceRegister = jsonObject.get("sourceRegister").asString
            activity.guid = jsonObject.get("guid").asString
            activity.transactionType = TransactionType.valueOf(
                jsonObject.get("transactionType").asString.uppercase()
            )
            activity.transactionAmount = jsonObject.get("transactionAmount").asDouble
            activity.transactionStatus = jsonObject.get("transactionStatus").asString
            // Date parsing is left to the context's Date handling; with no context the date stays
            // null.
            activity.activityDateTimeUtc = context?.deserialize(
                jsonObject.get("activityDateTimeUtc"),
                Date::class.java
            )
        }

        return activity
    }
}
