package com.obvitra.api

import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The settings (credit card limit and fee, version requirement) come from the wagering service,
 * whose JSON is camelCase like AppSettingEntry.
 */
class AppSettingsApiClient {
    companion object {
        private var instance: AppSettingsApi? = null

        /**
         * Built lazily on first call and reused afterwards; not synchronized, like the other
         * clients.
         */
        fun getInstance(): AppSettingsApi {
            if (instance == null) {
                // A lenient Gson accepts slightly malformed JSON, such as unquoted names, instead
                // of failing the whole call.
                val gson = GsonBuilder()
                        .setLenient()
                        .create()

                // Sharing ObviTraApi.httpClient gives these calls the backend rewrite and the
                // Bearer header.
                instance = Retrofit.Builder()
                        .baseUrl("https://api.wagering-service.example/api/")
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(ObviTraApi.httpClient)
                        .build()
                        .create(AppSettingsApi::class.java)
            }
            return instance!!
        }
    }
}
