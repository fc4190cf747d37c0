package com.obvitra.api

import com.obvitra.AppPreferences
import okhttp3.OkHttpClient

/**
 * The OkHttp clients shared by the *ApiClient Retrofit instances.
 */
object ObviTraApi {

    /**
     * Signs every request with the stored Auth0 JWT, the same "Bearer" header the Pusher Beams
     * token provider sends to the app server. The token is read per request, so a login or logout
     * applies to the next call; without a token no header is sent.
     */
    @JvmField val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = AppPreferences.auth0JWT
            val request = if (token.isEmpty()) chain.request()
            else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            chain.proceed(request)
        }
        .build()

    /**
     * For outside services (SalesForce) that must not receive the app's credentials.
     */
    @JvmField val httpClientNoAuth: OkHttpClient = OkHttpClient()

    fun getHttpClient() = httpClient

    fun getHttpClientNoAuth() = httpClientNoAuth
}
