/*
 * Gson-mapped follow record; the horse id is a string, while the owner and user ids are integers.
 */
package com.obvitra.user.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Follow(
    var id: Int? = null,
    @SerializedName("owner") var ownerId: Int? = null,
    @SerializedName("horse") var horseId: String? = null,
    @SerializedName("user") var userId: Int? = null
) : Serializable
