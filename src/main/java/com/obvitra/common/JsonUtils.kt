package com.obvitra.common

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obvitra.api.ApiUtils

/**
 * Only a delegating wrapper; changing the rule means changing ApiUtils.jsonSafeGet.
 */
class JsonUtils {
    companion object {
        /**
         * Same as ApiUtils.jsonSafeGet: null for an absent key and for JSON null.
         */
        fun get(jsonObject: JsonObject, key: String): JsonElement? = ApiUtils.jsonSafeGet(jsonObject, key)
    }
}
