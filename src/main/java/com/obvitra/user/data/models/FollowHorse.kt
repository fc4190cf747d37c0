/*
 * Gson-mapped followed horse with its points; numberEntries is read from the number_runners key.
 */
package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FollowHorse(
    @SerializedName("follow_id") var followId: Int? = null,
    @SerializedName("external_id") var externalId: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("total_points") var totalPoints: Double? = null,
    @SerializedName("number_runners") var numberEntries: Int? = null
): Serializable {
    /**
     * Declared in the body, so it is left out of equals, hashCode, toString and copy; it starts as
     * true.
     */
    var isFollowing = true
}
