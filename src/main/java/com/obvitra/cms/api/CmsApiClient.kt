/*
 * Lazily builds one Retrofit CmsApi and caches it for later calls. Its Gson parses CmsResponse
 * with CmsResponseDeserializer, and the RxJava2 adapter lets endpoints return Single.
 */
package com.obvitra.cms.api

import com.google.gson.GsonBuilder
import com.obvitra.api.ObviTraApi
import com.obvitra.cms.api.models.CmsResponse
import com.obvitra.cms.api.serializers.CmsResponseDeserializer
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

public class CmsApiClient() {
    companion object {
        private var instance: CmsApi? = null
        fun getInstance(): CmsApi {
            if (instance == null) {

                // Registering the deserializer means every CmsResponse is read by
                // CmsResponseDeserializer and not by Gson's default field mapping.
                val gson = GsonBuilder()
                    .registerTypeAdapter(CmsResponse::class.java,CmsResponseDeserializer())
                    .create()

                instance = Retrofit.Builder()
                    .baseUrl("https://cms.example/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(ObviTraApi.httpClientNoAuth)
                    .build()
                    .create(CmsApi::class.java)
            }
            // This is non-null here because the branch above assigns it on the first call.
            return instance!!
        }
    }
}
