/*
 * Gson JsonDeserializer that builds a CmsResponse from only the first element of the top-level
 * "data" array. It always takes the title from that element's attributes. It then uses the
 * element's type to pick the content field: either an HTML body parsed into CmsDataBody or a
 * plain-text string. A null element, a missing data key or missing attributes all return an empty
 * CmsResponse rather than failing.
 */
package com.obvitra.cms.api.serializers

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obvitra.cms.api.models.CmsDataBody
import com.obvitra.cms.api.models.CmsResponse
import java.lang.reflect.Type

/**
 * Type discriminators matched against data[0].type; any other type leaves both body and text
 * unset.
 */
const val CMS_RESPONSE_TYPE_HTML = "node--html_content"
const val CMS_RESPONSE_TYPE_PLAIN_TEXT = "node--text_content_for_app"

@Suppress("JsonStandardCompliance")
class CmsResponseDeserializer: JsonDeserializer<CmsResponse> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): CmsResponse {

        val cr = CmsResponse()
        var type: String? = null
        // json is nullable here, so a null element skips all parsing and reaches the empty
        // response returned at the end.
        val jsonObject = json?.asJsonObject
        val dataNode = jsonObject?.get("data")

        if (dataNode != null) {
            // Expects data to be a non-empty array; only index 0 is read, so any further elements
            // are ignored.
            val attributesObj = dataNode.asJsonArray[0].asJsonObject?.get("attributes")
            type = dataNode.asJsonArray[0].asJsonObject?.get("type")?.asString

            if (attributesObj != null) {
                // The title is read whenever attributes exist, before the type is checked, so it
                // is set even for an unmatched type.
                cr.title = attributesObj.asJsonObject.get("title").asString

                when (type) {
                    CMS_RESPONSE_TYPE_HTML -> {
                        // A new default Gson is used instead of context, so adapters registered on
                        // the calling Gson do not apply to the body.
                        cr.body = Gson().fromJson(attributesObj.asJsonObject.get("body"), CmsDataBody::class.java)
                    }
                    CMS_RESPONSE_TYPE_PLAIN_TEXT -> {
                        cr.text = attributesObj.asJsonObject.get("field_plain_text").asString
                    }
                }
            }
        }
        return cr
    }
}
