/*
 * Retrofit declaration of the tracks endpoint, emitting one paged Track response.
 */
package com.obvitra.tracks.api

import com.obvitra.api.models.PagingatedResponse
import com.obvitra.tracks.data.models.Track

import io.reactivex.Observable

import retrofit2.http.GET

interface TracksApi {

    @GET("tracks/")
    fun getTracks(): Observable<PagingatedResponse<Track>>
}
