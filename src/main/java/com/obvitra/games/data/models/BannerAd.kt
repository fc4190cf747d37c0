/*
 * Holds a banner ad as deserialized by Gson, with snake_case timestamps mapped by SerializedName.
 * Its free-text visibility becomes a two-value enum, where anything other than VISIBLE counts as
 * hidden.
 */
package com.obvitra.games.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

data class BannerAd(
    var id: Int? = null,
    var name: String? = null,
    var link: String? = null,
    var visibility: String? = null,
    var image: String? = null,
    var game: Int? = null,
    @SerializedName("created_at")
    var createdAt: Date? = null,
    @SerializedName("updated_at")
    var updatedAt: Date? = null

) : Serializable {

    enum class Visibility(private val state: String) {
        VISIBLE("VISIBLE"), HIDDEN("HIDDEN");
    }



    fun getVisibilityMode(): Visibility? {
        // Null visibility gives null; valueOf is case-sensitive and throws for any text other than
        // VISIBLE or HIDDEN.
        return this.visibility?.let { Visibility.valueOf(it) }
    }

    /**
     * A null mode maps to HIDDEN.
     */
    fun getVisibilityOrHidden(): Visibility = when (getVisibilityMode()) {
        BannerAd.Visibility.VISIBLE -> BannerAd.Visibility.VISIBLE
        else -> BannerAd.Visibility.HIDDEN
    }

    fun isVisibilityON(): Boolean {
        return getVisibilityOrHidden() == Visibility.VISIBLE
    }




}
