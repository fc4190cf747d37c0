/*
 * Builds one GlobalLeaderboardApi on the first request and reuses it on later calls. It uses
 * Retrofit with Gson for JSON, RxJava 2 call adapters, and the HTTP client from ObviTraApi.
 */
package com.obvitra.globalleaderboard.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.obvitra.api.ObviTraApi
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class GlobalLeaderboardApiClient {

    companion object {
        private var instance: GlobalLeaderboardApi? = null

        fun getInstance(): GlobalLeaderboardApi {
            if (instance == null) {
                // Date fields are converted with the year-month-day pattern, so no time of day is
                // carried.
                val gson: Gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd")
                    .create()

                instance = Retrofit.Builder()
                    .baseUrl("https://api.service-host.example/api/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(ObviTraApi.httpClient)
                    .build()
                    .create(GlobalLeaderboardApi::class.java)
            }

            // The assertion holds because the block above assigns instance whenever it was null.
            return instance!!
        }
    }
}
