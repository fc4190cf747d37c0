/*
 * Declares two Retrofit GET endpoints that filter CMS nodes by title and return a CmsResponse,
 * with a default field list.
 */
package com.obvitra.cms.api

import com.obvitra.cms.api.models.CmsResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface CmsApi {
    @GET("jsonapi/node/html_content?")
    fun getCmsContent(
       @Query("filter[title]",encoded = true) title: String,
        @Query("fields[node--html_content]",encoded = false) html_content: String = "body, title"
    ): Single<CmsResponse>

    @GET("jsonapi/node/text_content_for_app")
    fun getCmsPlainTextContent(
        @Query("filter[title]",encoded = true) title: String,
        @Query("fields[node--plain_content_for_app]",encoded = false) text_content: String ="plain_text,title"
    ): Single<CmsResponse>
}
