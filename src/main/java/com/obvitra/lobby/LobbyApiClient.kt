/*
 * Builds one LobbyApi on the first request and reuses it, with RxJava 2 call adapters and the
 * ObviTraApi HTTP client. Unlike the leaderboard client, it registers no converter factory.
 */
package com.obvitra.lobby

import com.obvitra.api.ObviTraApi
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class LobbyApiClient {

    companion object {
        private var instance: LobbyApi? = null

        fun getInstance(): LobbyApi {
            if (instance == null) {

                instance = Retrofit.Builder()
                    .baseUrl("https://cms.service-host.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(ObviTraApi.httpClient)
                    .build()
                    .create(LobbyApi::class.java)
            }

            return instance!!
        }
    }
}
