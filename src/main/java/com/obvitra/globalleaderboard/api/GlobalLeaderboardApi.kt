/*
 * Declares the Retrofit call for one page of global leaderboard entries, returned as an RxJava
 * Single; if arguments are omitted, it requests page 1 with 25 entries.
 */
package com.obvitra.globalleaderboard.api

import com.obvitra.api.models.PagingatedResponse
import com.obvitra.globalleaderboard.data.models.GlobalLeaderboardItem
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface GlobalLeaderboardApi {
    @GET("global-leaderboard")
    fun getLeaderboardItems(
        @Query("page") page: Number = 1,
        @Query("page_size") pageSize: Number = 25
    ): Single<PagingatedResponse<GlobalLeaderboardItem>>
}
