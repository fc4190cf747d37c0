/*
 * Builds a Card, including an optional nested billing address, from a Gson JSON object, reading
 * each field with jsonSafeGet. Wherever that returns null, strings become empty, default becomes
 * false, cardType becomes NOCARD and status becomes PENDING. A null element returns a Card holding
 * only its constructor values.
 */
package com.obvitra.wagering.data.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.obvitra.api.ApiUtils.Companion.jsonSafeGet
import com.obvitra.wagering.data.models.funding.Card
import com.obvitra.wagering.data.models.funding.CardBillingInfo
import com.obvitra.wagering.data.models.funding.CardStatus
import com.obvitra.wagering.data.models.funding.CardType
import java.lang.reflect.Type

class CardDeserializer  : JsonDeserializer<Card> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?,
                             context: JsonDeserializationContext?): Card {
        val item = Card()
        val jsonObject = json?.asJsonObject

        if (jsonObject != null) {
            item.nameOnAccount = jsonSafeGet(jsonObject, "nameOnAccount")?.asString ?: ""

            // Matched by upper-cased name, so "nocard" gives CardType.NOCARD. An unknown name
            // makes valueOf throw IllegalArgumentException, as it does for status below.
            item.cardType = when {
                jsonSafeGet(jsonObject, "cardType") != null -> CardType.valueOf(jsonObject.get("cardType").asString.toUpperCase())
                else -> CardType.NOCARD
            }

            item.cardNumber = jsonSafeGet(jsonObject, "cardNumber")?.asString ?: ""
            item.cardExpirationDate = jsonSafeGet(jsonObject, "cardExpirationDate")?.asString ?: ""
            item.guid = jsonSafeGet(jsonObject, "guid")?.asString ?: ""

            item.status = when {
                jsonSafeGet(jsonObject, "status") != null -> CardStatus.valueOf(jsonObject.get("status").asString.toUpperCase())
                else -> CardStatus.PENDING
            }

            item.default = jsonSafeGet(jsonObject, "default")?.asBoolean ?: false
            item.nickname = jsonSafeGet(jsonObject, "nickname")?.asString ?: ""
            item.firstName = jsonSafeGet(jsonObject, "firstName")?.asString ?: ""
            item.lastName = jsonSafeGet(jsonObject, "lastName")?.asString ?: ""

            // object billingAddress
            val billingAddress = jsonSafeGet(jsonObject, "billingAddress")?.asJsonObject

            // Built only when billingAddress is present; otherwise item.billingAddress keeps
            // whatever Card() set. Inside, each missing part becomes an empty string, so a present
            // but empty object still yields a CardBillingInfo with four empty fields.
            if (billingAddress != null) {
                val billingInfo = CardBillingInfo()
                billingInfo.street = jsonSafeGet(billingAddress, "street")?.asString ?: ""
                billingInfo.city = jsonSafeGet(billingAddress, "city")?.asString ?: ""
                billingInfo.state = jsonSafeGet(billingAddress, "state")?.asString ?: ""
                billingInfo.postalCode = jsonSafeGet(billingAddress, "postalCode")?.asString ?: ""

                item.billingAddress = billingInfo
            }
        }

        return item
    }
}
