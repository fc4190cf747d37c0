package com.obvitra.api.models

/**
 * App Setting Entry.
 */
data class AppSettingEntry(
    /**
     * Management key.
     */
    var managementKey: String = "",
    /**
     * Data of the management entry.
     */
    var managementData: String = "",
    /**
     * Type of the management entry.
     */
    var managementType: String = ""
)
