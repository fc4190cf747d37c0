/*
 * Declares the Retrofit endpoints for notifications: a paged list fetch returned as an RxJava
 * Single, and a dismiss request returned as a plain Call that the caller enqueues.
 */
package com.obvitra.notifications.api

import com.obvitra.api.models.PagingatedResponse
import com.obvitra.notifications.data.models.Notification
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Contains methods for fetching and dismissing notifications on the server
 */
interface NotificationsApi {
    /**
     * Kotlin callers that pass no arguments request the first page of 25 items.
     */
    @GET("notifications/")
    fun getNotificationsForUser(@Query("page") page: Int = 1,
                                @Query("page_size") pageSize: Int = 25 ) : Single<PagingatedResponse<Notification>>

    @DELETE("notifications/{id}/dismiss/")
    fun dismissUserNotification(@Path("id") id : Int) : Call<String>
}
