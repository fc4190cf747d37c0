/*
 * Lazily builds one shared NotificationsApi implementation on first use and returns that same
 * instance afterwards. Gson parses dates using the pattern below. RxJava2 adapters serve the
 * Single-returning endpoint, and requests go through ObviTraApi's HTTP client.
 */
package com.obvitra.notifications.api

import com.google.gson.GsonBuilder
import com.obvitra.api.ObviTraApi
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class NotificationsApiClient {
    companion object {
        /**
         * Null until the first getInstance call fills it.
         */
        private var instance: NotificationsApi? = null

        fun getInstance() : NotificationsApi {
            if (instance == null) {
                val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS")
                    .create()
                // Shares the app-wide HTTP client from ObviTraApi.
                instance = Retrofit.Builder()
                    .baseUrl("https://api.racing-app.example/api/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(ObviTraApi.getHttpClient())
                    .build()
                    .create(NotificationsApi::class.java)
            }
            return instance!!
        }
    }
}
