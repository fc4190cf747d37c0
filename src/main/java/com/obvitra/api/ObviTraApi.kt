package com.obvitra.api

import com.obvitra.AppPreferences
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The OkHttp clients shared by the *ApiClient Retrofit instances.
 */
object ObviTraApi {

    /**
     * The backend setting: the system property "obvitra.backend" (e.g. http://127.0.0.1:8080, the
     * stand-in on this machine) sends every service call there, the original host kept as the
     * first path segment. Unset, the code's own URLs stay.
     */
    fun serviceUrl(url: String): String {
        val backend = System.getProperty("obvitra.backend") ?: return url
        return backend.trimEnd('/') + "/" + url.substringAfter("://")
    }

    /**
     * Rewrites every request's URL, so Retrofit base URLs need no change when the property is set.
     */
    private val backendInterceptor = Interceptor { chain ->
        val request = chain.request()
        chain.proceed(request.newBuilder().url(serviceUrl(request.url().toString())).build())
    }

    /**
     * Signs every request with the stored Auth0 JWT, the same "Bearer" header the Pusher Beams
     * token provider sends to the app server. The token is read per request, so a login or logout
     * applies to the next call; without a token no header is sent.
     */
    @JvmField val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(backendInterceptor)
        .addInterceptor { chain ->
            val token = AppPreferences.auth0JWT
            // An empty token, as after logout, sends the request unchanged.
            val request = if (token.isEmpty()) chain.request()
            else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            chain.proceed(request)
        }
        .build()

    /**
     * For outside services (SalesForce) that must not receive the app's credentials.
     */
    @JvmField val httpClientNoAuth: OkHttpClient = OkHttpClient.Builder().addInterceptor(backendInterceptor).build()

    fun getHttpClient() = httpClient

    fun getHttpClientNoAuth() = httpClientNoAuth
}
