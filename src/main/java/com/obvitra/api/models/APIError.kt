package com.obvitra.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.HashMap

/**
 * RestAPI Error model.
 */
data class APIError(
    /**
     * Status code of the error.
     */
    @SerializedName("status_code")
    var statusCode: Int? = null,
    /**
     * Error detail.
     */
    var detail: String? = null,
    /**
     * Field specific error details.
     */
    var fields: HashMap<String, String> = HashMap()
): Serializable
