package com.obvitra.games.api

import com.google.gson.GsonBuilder
import com.obvitra.api.ObviTraApi
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Games live on the game server, with the stables and leaderboards.
 */
class GamesApiClient {
    companion object {
        private var instance: GamesApi? = null

        /**
         * Built lazily on first call and reused afterwards; not synchronized, like the other
         * clients.
         */
        fun getInstance(): GamesApi {
            if (instance == null) {
                // Game dates arrive as yyyy-MM-dd, so this client's Gson reads and writes Date
                // fields in that pattern.
                val gson = GsonBuilder()
                        .setDateFormat("yyyy-MM-dd")
                        .create()

                instance = Retrofit.Builder()
                        .baseUrl("https://api.horse-game.example/api/")
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(ObviTraApi.httpClient)
                        .build()
                        .create(GamesApi::class.java)
            }
            return instance!!
        }
    }
}
