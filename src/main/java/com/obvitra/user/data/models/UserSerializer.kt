package com.obvitra.user.data.models

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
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
        user.add("email", JsonPrimitive(src?.email))
        user.add("first_name", JsonPrimitive(src?.firstName))
        user.add("last_name", JsonPrimitive(src?.lastName))
        user.add("auth0_id", JsonPrimitive(src?.auth0Id))
        user.add("stable_points", JsonPrimitive(src?.stablePoints))
        user.add("total_stable_points", JsonPrimitive(src?.totalStablePoints))
        user.add("rank", JsonPrimitive(src?.rank))

        // Profile
        val profile = JsonObject()
        // Birthdate goes through the context so the Gson date settings decide its format.
        profile.add("birthdate", context?.serialize(src?.birthDate))
        profile.add("zip_code", JsonPrimitive(src?.location?.zipCode))
        profile.add("country", JsonPrimitive(src?.location?.country))
        profile.add("is_admin", JsonPrimitive(src?.isAdmin))
        // The deposit limit is sent only in the "uk" build flavor; other flavors omit the key
        // entirely.
        if (BuildConfig.FLAVOR == "uk") {
            profile.add("deposit_limit", JsonPrimitive(src?.profile?.deposit_limit))
        }

        // Output nests user and profile as siblings: {"user": {...}, "profile": {...}}, the layout
        // the deserializer reads.
        jsonUserElement.add("user", user)
        jsonUserElement.add("profile", profile)

        return jsonUserElement
    }
}
