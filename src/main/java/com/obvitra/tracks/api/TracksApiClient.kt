/*
 * Builds the TracksApi implementation on first use and caches it. Gson parses dates in
 * year-month-day form, responses are wrapped as RxJava2 types, and requests go through the shared
 * HTTP client from ObviTraApi.
 */
package com.obvitra.tracks.api

import com.google.gson.GsonBuilder
import com.obvitra.api.ObviTraApi

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class TracksApiClient {

    companion object {
        private var instance: TracksApi? = null

        /**
         * Only the first call builds the client; later calls return the stored instance.
         */
        fun getInstance(): TracksApi {
            if (instance == null) {
                val gson = GsonBuilder()
                        .setDateFormat("yyyy-MM-dd")
                        .create()

                instance = Retrofit.Builder()
                        .baseUrl("https://api.racing-app.example/api/")
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(ObviTraApi.getHttpClient())
                        .build()
                        .create(TracksApi::class.java)
            }
            // Non-null here because the branch above assigns it whenever it was null.
            return instance!!
        }
    }
}
