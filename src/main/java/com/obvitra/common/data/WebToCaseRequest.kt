package com.obvitra.common.data

import com.google.gson.annotations.SerializedName

data class WebToCaseRequest(
    var orgid: String = "YOUR_SALESFORCE_ORG_ID",
    var name: String = "",
    var email: String = "",
    var phone: String = "",
    var type: String = "",
    var description: String = "",
    @SerializedName("00D6g000005jZw7")
    var customTag: String = "Customer Support"
)
