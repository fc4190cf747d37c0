/*
 * Lazily builds one shared Retrofit client for the SalesForceApi interface, which parses bodies
 * with Gson, returns RxJava 2 types and sends requests through the unauthenticated HTTP client
 * from ObviTraApi.
 */
package com.obvitra.common.api

import com.google.gson.GsonBuilder
import com.obvitra.api.ObviTraApi
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class SalesForceApiClient {
    companion object {

        const val ORGID = "YOUR_SALESFORCE_ORG_ID"

        private var instance: SalesForceApi? = null
        /**
         * The client is built only on the first call, while instance is still null. Every later
         * call returns that same cached object, so the builder settings take effect only once.
         */
        fun getInstance(): SalesForceApi {

            // If the instance is null, then re-instantiate it
            if (instance == null) {
                val gson = GsonBuilder()
                        .create()

                instance = Retrofit.Builder()
                        .baseUrl("https://webto.salesforce.com/")
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(ObviTraApi.getHttpClientNoAuth())
                        .build()
                        .create(SalesForceApi::class.java)
            }
            return instance!!
        }
    }
}
