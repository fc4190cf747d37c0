/*
 * Builds and caches one WageringApi and keeps helpers tied to it. getInstance configures Gson with
 * custom deserializers for cards, bank accounts and activity, and wires Retrofit to the shared
 * OkHttp client with RxJava 2 adapters. It also stores an error-body converter, which
 * showErrorMessages uses to turn failed responses into on-screen messages.
 * getUserAccountRequestFromUser maps an app User into the payload for creating a wagering account,
 * in a UK shape or the default shape. All this state lives in the companion object, so every
 * caller shares it.
 */
package com.obvitra.wagering.api

import com.google.gson.GsonBuilder
import com.obvitra.ObviTraException
import com.obvitra.api.ObviTraApi
import com.obvitra.common.ActivityUtils
import com.obvitra.user.data.models.User
import com.obvitra.wagering.data.models.Activity
import com.obvitra.wagering.data.models.BankAccountDeserializer
import com.obvitra.wagering.data.models.CardDeserializer
import com.obvitra.wagering.data.models.UserAccount
import com.obvitra.wagering.data.models.UserAccountActivityDeserializer
import com.obvitra.wagering.data.models.UserAccountRequest
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Card
import java.text.SimpleDateFormat
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class WageringApiClient {

    companion object {
        /**
         * Created on the first getInstance call and returned on every later one.
         */
        private var instance: WageringApi? = null
        /**
         * Set only inside getInstance, so showErrorMessages depends on getInstance having run
         * first. Before that, reading this field throws inside the try below, and nothing is
         * shown.
         */
        private lateinit var errorConverter: Converter<ResponseBody, ObviTraException>
        /**
         * Holds the account built by the latest getUserAccountRequestFromUser call; each call
         * replaces it.
         */
        private var userInfo: UserAccount? = null

        fun getInstance(): WageringApi {
            if (instance == null) {
                // Dates without a custom adapter are read and written as yyyy-MM-dd.
                // serializeNulls makes null fields go out as JSON null instead of being dropped.
                val gson = GsonBuilder()
                        .setLenient()
                        .setDateFormat("yyyy-MM-dd")
                        .registerTypeAdapter(Card::class.java, CardDeserializer())
                        .registerTypeAdapter(BankAccount::class.java, BankAccountDeserializer())
                        .registerTypeAdapter(Activity::class.java, UserAccountActivityDeserializer())
                        .serializeNulls()
                        .create()

                val retrofit = Retrofit.Builder()
                        .baseUrl("https://api.wagering-service.example/api/")
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .client(ObviTraApi.getHttpClient())
                        .build()
                // Built from the same Retrofit instance, so error bodies decode with the same Gson
                // setup as normal responses.
                errorConverter = retrofit.responseBodyConverter(ObviTraException::class.java, arrayOfNulls<Annotation>(0))

                instance = retrofit.create(WageringApi::class.java)
            }
            return instance!!
        }

        fun showErrorMessages(activity: android.app.Activity, errorResponse: HttpException) {
            val responseBody = errorResponse.response()?.errorBody()
            val error = responseBody?.let {
                try { errorConverter.convert(it) } catch (e: Exception) { null }
            }
            // A missing error body, or one that is not the error JSON (empty, HTML, no "errors"),
            // shows nothing.
            error?.let {
                // Entries whose field is "Exception" are skipped. In the rest, only messages
                // starting with "application:" are shown, with that text removed. For example,
                // "application:Card expired" appears as "Card expired", and messages without the
                // prefix are dropped.
                it.errors?.forEach { error ->
                    if (error.field == null || error.field != "Exception") {
                        error.errors.forEach { errorMsg ->
                            if (errorMsg.startsWith("application:")) {
                                ActivityUtils.showError(activity, errorMsg.replace("application:", ""))
                            }
                        }
                    }}
            }
        }

        /**
         * Returns null for a null user. Otherwise it builds the account from the user's name,
         * location, phone and birth date, stores it in userInfo, and wraps it with a display name
         * and the user's promo code.
         */
        fun getUserAccountRequestFromUser(user: User?, isFlavorUk: Boolean = false): UserAccountRequest? {

            user?.let {

                // The UK shape passes null for state and adds the county as an extra argument; the
                // other shape passes the state and no county.
                if (isFlavorUk) {
                    // The birth date is formatted in the device's default time zone, with T and Z
                    // written as literal characters around the time part.
                    userInfo = UserAccount(
                        null,
                        user.firstName,
                        user.lastName,
                        user.location.address1,
                        user.location.address2,
                        user.location.city,
                        null,
                        user.location.zipCode,
                        user.phone,
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(user.birthDate),
                        user.county
                    )

                    println("userInfo1: $userInfo")
                } else {
                    userInfo = UserAccount(
                        null,
                        user.firstName,
                        user.lastName,
                        user.location.address1,
                        user.location.address2,
                        user.location.city,
                        user.location.state,
                        user.location.zipCode,
                        user.phone,
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(user.birthDate)
                    )

                    println("userInfo2: $userInfo")
                }



                // The display name joins first and last name with one space, so first name "A" and
                // last name "B" give "A B".
                return UserAccountRequest(
                        userInfo!!.firstName.toString() + " " + userInfo!!.lastName,
                        userInfo,
                        user.promoCode
                )
            }
            return null
        }
    }
}
