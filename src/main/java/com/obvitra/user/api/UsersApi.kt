/*
 * Declares the user endpoints as a Retrofit interface, with paths relative to the base URL set in
 * UsersApiClient. All but the two delete calls return an RxJava Single or Observable, which the
 * client's call adapter supplies. The deletes return a plain Call that the caller must enqueue or
 * execute.
 */
package com.obvitra.user.api

import com.google.gson.JsonObject
import com.obvitra.api.models.PagingatedResponse
import com.obvitra.user.data.models.Follow
import com.obvitra.user.data.models.FollowHorse
import com.obvitra.user.data.models.FollowUser
import com.obvitra.user.data.models.PastPerformance
import com.obvitra.user.data.models.User
import com.obvitra.user.data.models.UserCheckStatus
import com.obvitra.user.data.models.UserCheckStatusResponse
import com.obvitra.user.data.models.UserHistory
import com.obvitra.user.data.models.UserProfile
import com.obvitra.user.data.models.UserResponse
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UsersApi {
    /**
     * Each call sends the platform name and an integer version as headers.
     */
    @GET("me/")
    fun fetchUser(@Header("X-Application-Platform") platform: String, @Header("X-Application-Version") version: Int): Single<UserResponse>

    @PATCH("me/")
    fun updateUser(@Header("X-Application-Platform") platform: String, @Header("X-Application-Version") version: Int, @Body data: JsonObject): Single<UserResponse>

    @PATCH("profile/")
    fun updateUserProfile(@Body data: JsonObject): Single<UserProfile>

    /**
     * The response is decoded into a Set, so repeated interests collapse into one.
     */
    @GET("me/interests")
    fun fetchUserInterests(): Observable<Set<String>>

    @POST("signup/")
    fun signupUser(@Body data: User): Single<UserResponse>

    @POST("check-exclude-status/")
    fun checkExcludeStatus(@Body data: UserCheckStatus): Single<UserCheckStatusResponse>

    @GET("profile/birthday/validate")
    fun validateBirthday(@Query("zip") zip: String, @Query("birthday") birthday: String): Single<String>

    @GET("user-history/{id}")
    fun getUserHistory(@Path("id") id: Int): Single<UserHistory?>

    @GET("user-history/{id}/past-performances/")
    fun getUserPastPerformances(@Path("id") id: Int, @Query("page")  page: Int, @Query("page_size") pageSize: Int): Single<PagingatedResponse<PastPerformance>>

    /**
     * followStable and followHorse send identical requests; only the Follow body they are given
     * differs.
     */
    @POST("follows/")
    fun followStable(@Body data: Follow): Single<Follow>

    @POST("follows/")
    fun followHorse(@Body data: Follow): Single<Follow>

    @GET("follows/")
    fun searchHorseFollows(@Query("horse") horse: String): Single<PagingatedResponse<Follow>>

    /**
     * The parameter is named horse, but its value is sent as the stable query.
     */
    @GET("follows/")
    fun searchStableFollows(@Query("stable") horse: String): Single<PagingatedResponse<Follow>>

    /**
     * Page and page size are nullable, and Retrofit leaves a null query parameter out of the URL.
     */
    @GET("follows-users/")
    fun getUserFollowsUsers(@Query("page")  page: Int?, @Query("page_size") pageSize: Int?): Single<PagingatedResponse<FollowUser>>

    @GET("follows-horses/")
    fun getUserFollowsHorses(@Query("page")  page: Int, @Query("page_size") pageSize: Int): Single<PagingatedResponse<FollowHorse>>

    @GET("followers/")
    fun getUserFollowers(@Query("page")  page: Int?, @Query("page_size") pageSize: Int?): Single<PagingatedResponse<FollowUser>>

    /**
     * The id is a follow record's id, not a user's; unfollowHorse sends the same DELETE.
     */
    @DELETE("follows/{id}/")
    fun unfollowStable(@Path("id") id: Int): Call<String>

    @DELETE("follows/{id}/")
    fun unfollowHorse(@Path("id") id: Int): Call<String>
}
