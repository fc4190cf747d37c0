package com.obvitra.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

class ApiUtils {
    companion object {
        /**
         * Null both when the key is absent and when it holds JSON null, so callers can chain ?.asString.
         */
        fun jsonSafeGet(jsonObject: JsonObject, key: String): JsonElement? {
            val element = jsonObject.get(key)
            // Gson returns a JsonNull instance, not Kotlin null, for an explicit JSON null, so
            // both cases are checked.
            return if (element == null || element.isJsonNull) null else element
        }

        /**
         * Dates go to the API as query parameters in the yyyy-MM-dd form, e.g. 2024-03-15.
         */
        fun formatDateForParam(date: Date?): String? =
            date?.let { SimpleDateFormat("yyyy-MM-dd").format(it) }
    }
}
