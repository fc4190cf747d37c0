/*
 * Lazily builds and caches one RacecardsApi. A Gson instance with the racecard and runner
 * deserializers and a yyyy-MM-dd date format feeds the Retrofit converter, and RxJava2 call
 * adapters produce the Observables. ObviTraApi supplies the shared HTTP client. Callers go through
 * getInstance every time: the first call builds the proxy and later calls reuse it.
 */
package com.obvitra.racecards.api

import com.google.gson.GsonBuilder
import com.obvitra.api.ObviTraApi
import com.obvitra.racecards.data.RacecardDeserializer
import com.obvitra.racecards.data.RunnerDeserializer
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.racecards.data.models.Runner
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RacecardsApiClient {

  companion object {

    private var instance : RacecardsApi? = null

    fun getInstance() : RacecardsApi {

      if(instance == null) {

        // Registering these adapters sends every Racecard and Runner in a response body through
        // the custom deserializers instead of Gson's reflection.
        val gson = GsonBuilder()
          .setDateFormat("yyyy-MM-dd")
          .registerTypeAdapter(
            Racecard::class.java,
            RacecardDeserializer()
          )
          .registerTypeAdapter(
            Runner::class.java,
            RunnerDeserializer()
          )
          .create()

        instance = Retrofit.Builder()
          .baseUrl("https://api.raceday.example/api/")
          .addConverterFactory(GsonConverterFactory.create(gson))
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .client(ObviTraApi.getHttpClient())
          .build()
          .create(RacecardsApi::class.java)

      }

      // This is non-null because the branch above assigns it whenever it was null.
      return instance!!

    }

  }

}
