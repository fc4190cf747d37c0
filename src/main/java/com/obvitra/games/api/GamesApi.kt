package com.obvitra.games.api

import com.obvitra.api.models.PagingatedResponse
import com.obvitra.games.data.models.Game
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Built by GamesApiClient; the RxJava2 call adapter it installs makes each call return an
 * Observable that runs when subscribed.
 */
interface GamesApi {

    @GET("games/{id}/")
    fun getGameById(@Path("id") id: Int): Observable<Game>

    /**
     * Games whose race day falls between the two dates, given as yyyy-MM-dd.
     */
    @GET("games/")
    fun getGamesByDateRange(
        @Query("start_date") startDate: String?,
        @Query("end_date") endDate: String?
    ): Observable<PagingatedResponse<Game>>
}
