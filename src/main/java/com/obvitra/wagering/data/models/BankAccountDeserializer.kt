/*
 * Builds a BankAccount from a Gson JSON object, reading each field through jsonSafeGet. Wherever
 * that returns null, strings become empty, default becomes false and status becomes PENDING, so
 * later code never sees a null in these fields.
 */
package com.obvitra.wagering.data.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.obvitra.api.ApiUtils.Companion.jsonSafeGet
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.BankAccountStatus
import java.lang.reflect.Type

class BankAccountDeserializer  : JsonDeserializer<BankAccount> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?,
                             context: JsonDeserializationContext?): BankAccount {
        // Created before the null check, so a null json still returns this object, holding only
        // its constructor values.
        val item = BankAccount()
        val jsonObject = json?.asJsonObject

        if (jsonObject != null) {
            item.nameOnAccount = jsonSafeGet(jsonObject, "nameOnAccount")?.asString ?: ""
            item.institutionName = jsonSafeGet(jsonObject, "institutionName")?.asString ?: ""
            item.accountNumber = jsonSafeGet(jsonObject, "accountNumber")?.asString ?: ""
            item.abaRoutingNumber = jsonSafeGet(jsonObject, "abaRoutingNumber")?.asString ?: ""
            item.guid = jsonSafeGet(jsonObject, "guid")?.asString ?: ""

            item.status = when {
                // Matched by upper-cased name, so "pending" gives PENDING. A name with no matching
                // constant makes valueOf throw IllegalArgumentException, which ends the whole
                // deserialization.
                jsonSafeGet(jsonObject, "status") != null -> BankAccountStatus.valueOf(jsonObject.get("status").asString.toUpperCase())
                else -> BankAccountStatus.PENDING
            }

            item.default = jsonSafeGet(jsonObject, "default")?.asBoolean ?: false
            item.nickname = jsonSafeGet(jsonObject, "nickname")?.asString ?: ""
        }

        return item
    }
}
