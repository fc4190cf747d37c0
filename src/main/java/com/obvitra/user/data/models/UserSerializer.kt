/*
 * Writes a User as a Gson tree with two sibling objects, "user" and "profile", the shape
 * UserResponseDeserializer reads back. Null fields become JSON nulls, and whether those reach the
 * output depends on the Gson instance's null setting.
 */
package com.obvitra.user.data.models

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.obvitra.BuildConfig
import java.lang.reflect.Type

class UserSerializer: JsonSerializer<User> {
    override fun serialize(
        src: User?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val jsonUserElement = JsonObject()
        val user = JsonObject()

        // User
        user.addProperty("email", src?.email)
        user.addProperty("first_name", src?.firstName)
        user.addProperty("last_name", src?.lastName)
        user.addProperty("auth0_id", src?.auth0Id)
        user.addProperty("stable_points", src?.stablePoints)
        user.addProperty("total_stable_points", src?.totalStablePoints)
        user.addProperty("rank", src?.rank)

        // Profile
        val profile = JsonObject()
        // Serialized through the context so the Gson instance's configured date format applies.
        profile.add("birthdate", context?.serialize(src?.birthDate))
        profile.addProperty("zip_code", src?.location?.zipCode)
        profile.addProperty("country", src?.location?.country)
        profile.addProperty("is_admin", src?.isAdmin)
        // Sent only in the "uk" build flavor, taken from the nested profile object rather than
        // depositLimit.
        if (BuildConfig.FLAVOR == "uk") {
            profile.addProperty("deposit_limit", src?.profile?.deposit_limit)
        }

        jsonUserElement.add("user", user)
        jsonUserElement.add("profile", profile)

        return jsonUserElement
    }
}
