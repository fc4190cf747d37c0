/*
 * Lazily builds one StablesApi on the first getInstance call and returns that same object on every
 * later call. It is configured with a Gson that reads and writes dates as yyyy-MM-dd and handles
 * Stable through StableSerializer, with RxJava2 call adapters, and with the shared HTTP client
 * from ObviTraApi.
 */
package com.obvitra.stables.api

import com.google.gson.GsonBuilder
import com.obvitra.api.ObviTraApi
import com.obvitra.stables.data.StableSerializer
import com.obvitra.stables.data.models.Stable

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class StablesApiClient {
    
    companion object{
        private var instance: StablesApi?=null

        fun getInstance() : StablesApi{
            if(instance==null){
                val gson = GsonBuilder()
                        .setDateFormat("yyyy-MM-dd")
                        .registerTypeAdapter(Stable::class.java, StableSerializer())
                        .create()

                instance = Retrofit.Builder()
                        .baseUrl("https://api.horse-game.example/api/")
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(ObviTraApi.getHttpClient())
                        .build()
                        .create(StablesApi::class.java)
            }
            // The assertion holds because the branch above assigns instance whenever it was null.
            return instance!!
        }
    }


}
