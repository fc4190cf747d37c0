/*
 * Declares the Retrofit endpoints of the wagering service: the user's account, its cards and bank
 * accounts, promo-code checks, activity, balance, deposits, withdrawals and paged game credits.
 * Every method except the last two returns an RxJava Single that emits the decoded body or fails
 * with the HTTP error. The last two return plain Calls, which do nothing until the caller executes
 * or enqueues them, and they carry no body. Paths are relative to the base URL that the client
 * sets, and the paths containing "me" take no account id.
 */
package com.obvitra.wagering.api

import com.obvitra.api.models.PagingatedResponseCredit
import com.obvitra.credit.data.models.Credit
import com.obvitra.promocode.models.PromoCodeResponse
import com.obvitra.wagering.data.models.Activity
import com.obvitra.wagering.data.models.AmountUk
import com.obvitra.wagering.data.models.UserAccountBalance
import com.obvitra.wagering.data.models.UserAccountRequest
import com.obvitra.wagering.data.models.WageringUserAccount
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Card
import com.obvitra.wagering.data.models.funding.Transaction
import io.reactivex.Single
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface WageringApi {

    @GET("wagering/user-account/me")
    fun getUserAccountInfo(): Single<WageringUserAccount>

    /**
     * Sends the whole account object as the body and emits the account that the server returns.
     */
    @PUT("wagering/user-account/")
    fun updateUserAccountInfo(
        @Body payload: WageringUserAccount): Single<WageringUserAccount>

    @GET("wagering/funding-vehicles/cards/account/me")
    fun getUserCards(): Single<List<Card>>

    /**
     * Retrofit fills {guid} from the argument and URL-encodes it.
     */
    @GET("wagering/funding-vehicles/cards/{guid}")
    fun getCard(@Path("guid") guid: String): Single<Card>

    @POST("wagering/funding-vehicles/cards")
    fun addCard(@Body payload: Card): Single<Card>

    @PUT("wagering/funding-vehicles/cards")
    fun updateCard(@Body payload: Card): Single<Card>

    /**
     * Deactivate and activate are PUTs with no body: only the path guid names the card, and the
     * updated card is emitted.
     */
    @PUT("wagering/funding-vehicles/cards/{guid}/deactivate")
    fun deactivateCard(@Path("guid") guid: String): Single<Card>

    @PUT("wagering/funding-vehicles/cards/{guid}/activate")
    fun activateCard(@Path("guid") guid: String): Single<Card>

    /**
     * Because the type is Response<Void>, the Single emits for any HTTP status and does not fail
     * on an error status. The caller checks the status code itself.
     */
    @DELETE("wagering/funding-vehicles/cards/{guid}")
    fun deleteCard(@Path("guid") guid: String): Single<Response<Void>>

    @GET("wagering/funding-vehicles/bank-accounts/account/me")
    fun getUserBankAccounts(): Single<List<BankAccount>>

    @PUT("wagering/funding-vehicles/bank-accounts")
    fun updateBankAccount(@Body payload: BankAccount): Single<BankAccount>

    @POST("wagering/funding-vehicles/bank-accounts")
    fun addBankAccount(@Body payload: BankAccount): Single<BankAccount>

    @DELETE("wagering/funding-vehicles/bank-accounts/{guid}")
    fun deleteBankAccount(@Path("guid") guid: String): Single<Response<Void>>

    /**
     * The promo code goes in the "code" query parameter.
     */
    @GET("wagering/Promo?")
    fun checkPromoCode(@Query("code") code: String): Single<PromoCodeResponse>

    @GET("wagering/user-account/me/activity")
    fun getAccountActivity(): Single<List<Activity>>

    @GET("wagering/user-account/me/balance")
    fun getUserAccountBalance(): Single<UserAccountBalance>

    /**
     * Withdrawal and deposit both post a Transaction and emit the resulting balance.
     */
    @POST("wagering/user-account/me/withdrawal")
    fun makeWithdrawal(@Body payload: Transaction): Single<UserAccountBalance>

    @POST("wagering/user-account")
    fun addUserAccount(@Body payload: UserAccountRequest): Single<WageringUserAccount>

    @POST("wagering/user-account/me/deposit")
    fun makeDeposit(@Body payload: Transaction): Single<UserAccountBalance>

    /**
     * Both paging arguments are nullable, and Retrofit leaves a null query parameter out of the
     * URL.
     */
    @GET("wagering/user-account/me/gamecredits")
    fun getUserGameCredit(@Query("pageNumber") pageNumber: Int?,
                          @Query("pageResults") pageResults: Int?): Single<PagingatedResponseCredit<Credit>>

    //////////////////////////////
    // UK endpoints ///
    //////////////////////////////
    @POST("deposit/open-order")
    fun openDepositOrder(@Body amount: AmountUk): Call<Void>

    /**
     * Like openDepositOrder, this returns a Call with no body, so success shows only through the
     * response status once the call is run.
     */
    @POST("withdraw/")
    fun withdrawalUk(@Body amount: AmountUk): Call<Void>


}
