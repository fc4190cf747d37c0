/*
 * Gson-mapped followed user with stable name, points and entry count; the owner id is a string
 * here.
 */
package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FollowUser(
    @SerializedName("follow_id") var followId: Int? = null,
    @SerializedName("user") var userId: Int? = null,
    @SerializedName("owner") var ownerId: String? = null,
    @SerializedName("stable_name") var stableName: String? = null,
    @SerializedName("stable_points") var stablePoints: Int? = null,
    @SerializedName("num_entries") var numEntries: Int? = null
): Serializable {
    /**
     * As a body property, it is ignored by equals, hashCode and copy, and stays true until the
     * code sets it otherwise.
     */
    var isFollowing = true
}
