/*
 * Builds a UserResponse from Gson JSON by hand, accepting a body with the user fields either under
 * a "user" key or at the root. User fields come from that object, but profile fields are always
 * read from a "profile" object at the root. That means the {"user": …, "profile": …} shape written
 * by UserSerializer reads back. Missing keys leave fields null, except depositLimit, which falls
 * back to 0.
 */
package com.obvitra.user.data.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.text.SimpleDateFormat

class UserResponseDeserializer : JsonDeserializer<UserResponse> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): UserResponse {
        val userResponse = UserResponse()
        val userJsonRoot = json?.asJsonObject

        // User
        var userJson: JsonObject?

        val user = User()
        // For {"user":{"id":7}} the nested object is used, while for {"id":7} the root object
        // itself supplies the fields.
        userJson = if(userJsonRoot?.has("user") == true) {
            userJsonRoot.get("user")?.asJsonObject
        } else {
            userJsonRoot
        }
        if(userJson != null) {
            user.id = userJson.get("id")?.asInt
            user.email = userJson.get("email")?.asString
            user.firstName = userJson.get("first_name")?.asString
            user.lastName = userJson.get("last_name")?.asString
            user.auth0Id = userJson.get("auth0_id")?.asString
            user.stablePoints = userJson.get("stable_points")?.asInt
            user.nextTierProgress = userJson.get("next_tier_progress")?.asDouble
            user.currentTier = userJson.get("current_tier")?.asString
            // Each element of tiers must be a JSON object; a missing tiers key leaves the list
            // null rather than empty.
            user.tiers = userJson.get("tiers")?.asJsonArray?.map { it ->
                val tier = TierAttributes()
                val tierJson = it.asJsonObject
                tier.achievedLevel = tierJson.get("achieved_level")?.asBoolean
                tier.position = tierJson.get("position")?.asFloat
                tier.tier = tierJson.get("tier")?.asString
                tier
            }
            // A JSON null rank is tested first because asInt on JsonNull throws; both a missing
            // and a null rank map to null.
            user.rank = if(userJson.get("rank") != null && !userJson.get("rank").isJsonNull) userJson.get("rank")?.asInt else null
        } else {
            user.id = userJsonRoot?.get("id")?.asInt
            user.email = userJsonRoot?.get("email")?.asString
            user.firstName = userJsonRoot?.get("first_name")?.asString
            user.lastName = userJsonRoot?.get("last_name")?.asString
            user.auth0Id = userJsonRoot?.get("auth0_id")?.asString
            user.stablePoints = userJsonRoot?.get("stable_points")?.asInt
            user.nextTierProgress = userJsonRoot?.get("next_tier_progress")?.asDouble
            user.currentTier = userJsonRoot?.get("current_tier")?.asString
            user.tiers = userJsonRoot?.get("tiers")?.asJsonArray?.map { it ->
                val tier = TierAttributes()
                val tierJson = it.asJsonObject
                tier.achievedLevel = tierJson.get("achieved_level")?.asBoolean
                tier.position = tierJson.get("position")?.asFloat
                tier.tier = tierJson.get("tier")?.asString
                tier
            }
            // Same rule as the nested branch: only a present, non-null rank is converted to an
            // int.
            user.rank = if(userJsonRoot?.get("rank")?.isJsonNull == false) userJsonRoot.get("rank")?.asInt else null
        }

        // Profile
        val profile = userJsonRoot?.get("profile")?.asJsonObject
        // A birthdate such as "1990-04-12" parses to midnight in the device's default time zone;
        // text not matching the pattern makes parse throw ParseException.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        user.birthDate = profile?.get("birthdate")?.asString?.let { dateFormat.parse(it) }
        // The same country value is stored twice, here and in user.country below.
        user.location.country = profile?.get("country")?.asString
        user.location.zipCode = profile?.get("zip_code")?.asString
        user.stableName = profile?.get("stable_name")?.asString
        user.isAdmin = profile?.get("is_admin")?.asBoolean
        // Yields 0 when the profile, the key or its value is absent or JSON null.
        user.depositLimit = profile?.get("deposit_limit")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        user.country = profile?.get("country")?.asString

        userResponse.user = user
        return userResponse
    }
}
