/*
 * Builds the UsersApi implementation on first use and caches it in the companion object, so every
 * caller of getInstance shares one Retrofit and Gson setup.
 */
package com.obvitra.user.api

import com.google.gson.GsonBuilder
import com.obvitra.api.ObviTraApi
import com.obvitra.user.data.models.User
import com.obvitra.user.data.models.UserResponse
import com.obvitra.user.data.models.UserResponseDeserializer
import com.obvitra.user.data.models.UserSerializer
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class UsersApiClient {
    companion object {
        private var instance: UsersApi? = null

        fun getInstance(): UsersApi {
            if (instance == null) {
                // Dates use the yyyy-MM-dd pattern and User and UserResponse get custom adapters.
                // serializeNulls writes null fields as JSON null, so a Follow built with null ids
                // still sends those keys.
                val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd")
                    .registerTypeAdapter(User::class.java, UserSerializer())
                    .registerTypeAdapter(UserResponse::class.java, UserResponseDeserializer())
                    .serializeNulls()
                    .create()

                // Uses the shared HTTP client from ObviTraApi; the RxJava2 adapter is what lets
                // endpoints return Single and Observable.
                instance = Retrofit.Builder()
                    .baseUrl("https://api.racing-app.example/api/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(ObviTraApi.getHttpClient())
                    .build()
                    .create(UsersApi::class.java)
            }
            // The branch above guarantees a value by this point.
            return instance!!
        }
    }
}
