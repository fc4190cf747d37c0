/*
 * Declares the Retrofit endpoints for racecard data, each returning an RxJava Observable: one
 * racecard by id, a paged list of racecards, and a single runner looked up either by external id
 * or by numeric id.
 */
package com.obvitra.racecards.api

import com.obvitra.api.models.PagingatedResponse
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.racecards.data.models.Runner
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RacecardsApi {

  @GET("racecards/{id}/")
  fun getRacecard(@Path("id") id: Int): Observable<Racecard>

  /**
   * Omitting page_size sends 25.
   */
  @GET("racecards/")
  fun getRacecards(@Query("page_size") page_size: Int = 25): Observable<PagingatedResponse<Racecard>>

  /**
   * The lookup by external id goes to the horses path, not the runners path.
   */
  @GET("horses/{external_id}")
  fun getRunnerByExternalId(@Path("external_id") id: String) : Observable<Runner>

  @GET("runners/{id}")
  fun getRunnerById(@Path("id") id: Int) : Observable<Runner>

}
