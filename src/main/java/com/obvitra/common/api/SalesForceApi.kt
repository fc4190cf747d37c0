package com.obvitra.common.api

import com.obvitra.common.data.WebToCaseRequest
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The query string is part of the path, so encoding=UTF-8 is sent with every case.
 */
interface SalesForceApi {

    /**
     * Opens a support case. The answer is a page, not data, so only success or failure counts.
     */
    @POST("servlet/servlet.WebToCase?encoding=UTF-8")
    fun submitWebToCase(@Body request: WebToCaseRequest): Completable
}
