/*
 * Request body for a web-to-case submission, where every field has a default and Gson writes
 * customTag under the annotated key.
 */
package com.obvitra.common.data

import com.google.gson.annotations.SerializedName
import com.obvitra.common.api.SalesForceApiClient

data class WebToCaseRequest(
    var orgid: String = SalesForceApiClient.ORGID,
    var name: String = "",
    var email: String = "",
    var phone: String = "",
    var type: String = "",
    var description: String = "",
    @SerializedName("00D6g000005jZw7")
    var customTag: String = "Customer Support"
)
