package com.obvitra.api.models

import com.google.gson.annotations.SerializedName

/**
 * Version Requirement model from the API.
 */
data class VersionRequirement(
    /**
     * Version number of the latest Android version.
     */
    @SerializedName("android_latest_version")
    var androidLatestVersion: String? = null,
    /**
     * Version number of the required Android version.
     */
    @SerializedName("android_required_version")
    var androidRequiredVersion: String? = null
)
