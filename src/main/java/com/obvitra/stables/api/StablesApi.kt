/*
 * Declares the Retrofit endpoints for stables, the leaderboard and a race video lookup. Most
 * return RxJava Observable or Single streams. deleteStable and getUKRaceVideo return a plain Call,
 * which sends nothing until the caller executes or enqueues it. Paths resolve against the base URL
 * set where the interface is built.
 */
package com.obvitra.stables.api

import com.obvitra.api.models.PagingatedResponse
import com.obvitra.stables.data.models.LeaderboardStable
import com.obvitra.stables.data.models.Stable
import com.obvitra.stables.data.models.UkRaceEvent

import io.reactivex.Observable
import io.reactivex.Single

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface StablesApi {

    @GET("stables/{id}")
    fun getStableById(@Path("id") id: Int?): Observable<Stable>

    /**
     * Results come back wrapped in a paged response. A null user makes Retrofit leave the query
     * parameter out.
     */
    @GET("stables/")
    fun getStablesForUser(@Query("user") user: Int?): Observable<PagingatedResponse<Stable>>

    @POST("stables/")
    fun createStableForUser(@Body stable: Stable): Single<Stable>

    @PUT("stables/{id}/")
    fun updateStableForUser(@Path("id") id: Int, @Body stable: Stable): Single<Stable>

    @GET("leaderboard/")
    fun getLeaderboard(
        @Query("game") game: Int,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ) : Observable<PagingatedResponse<LeaderboardStable>>

    @DELETE("stables/{id}/")
    fun deleteStable(
       @Path("id") id: Int
    ) : Call<String>

    @GET
    fun getUKRaceVideo(@Url url: String): Call<UkRaceEvent>
}
