package com.obvitra.api

import com.obvitra.api.models.AppSettingEntry
import com.obvitra.api.models.VersionRequirement
import io.reactivex.Single
import retrofit2.http.GET

/**
 * Each read of a property builds a new Single, and the request runs on every subscription to it.
 */
interface AppSettingsApi {

    /**
     * Every setting as key/data/type entries, e.g. MaxCCs and CCServiceFee. A property, so callers
     * read it as appSettings; Retrofit sees its getter.
     */
    @get:GET("app-settings")
    val appSettings: Single<List<AppSettingEntry>>

    /**
     * The Android versions the app asks for: the latest and the oldest still allowed.
     */
    @get:GET("version-requirement")
    val versionRequirement: Single<VersionRequirement>
}
