/*
 * Holds one leaderboard row read from JSON, mapping stable_name to stableName.
 */
package com.obvitra.globalleaderboard.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GlobalLeaderboardItem(
    var id: Int?,
    @SerializedName("stable_name") var stableName: String? = "",
    var score: Long? = 0,
    var rank: Int? = 0
) : Serializable {
    /**
     * Declared in the body, so it starts as true and is left out of equals, hashCode, toString and
     * copy.
     */
    var isFollowing: Boolean = true;
}
