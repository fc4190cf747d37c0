/*
 * Base for the wagering presenters. Each fetch method posts an ApiActivityStartedEvent, then
 * returns a Single from WageringApiClient that posts the matching ApiActivityFinishedEvent on
 * success or error. That Single subscribes on io and delivers on the main thread. Requests go out
 * only when a caller subscribes, while the started event is posted as soon as the method is
 * called.
 */
package com.obvitra.wagering

import android.util.Log

import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.UserAccountBalance
import com.obvitra.wagering.data.models.WageringUserAccount
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Card

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

abstract class WageringBasePresenter() {

    /**
     * Does nothing but write a debug log unless a subclass overrides it.
     */
    open fun goToNext() {
        Log.d("WageringBasePresenter", "goToNext() not overridden by child!")
    }

    fun fetchCardsRequest(): Single<List<Card>> {
        EventBus.getDefault().post(ApiActivityStartedEvent("WageringFetchCards: started"))

        // doOnError and doOnSuccess sit before subscribeOn and observeOn here. The finished event
        // is therefore posted on whatever thread the API Single emits on, before the switch to the
        // main thread.
        return WageringApiClient.getInstance().getUserCards()
            .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("WageringFetchCards: ended")) }
            .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("WageringFetchCards: ended")) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun fetchBankAccountsRequest(): Single<List<BankAccount>> {
        EventBus.getDefault().post(ApiActivityStartedEvent("WageringFetchBankAccounts: started"))

        return WageringApiClient.getInstance().getUserBankAccounts()
            .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("WageringFetchBankAccounts: ended")) }
            .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("WageringFetchBankAccounts: ended"))}
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun fetchAccountBalance(): Single<UserAccountBalance> {
        EventBus.getDefault().post(ApiActivityStartedEvent("FetchAccountBalance: started"))

        // Here the finished event follows observeOn. It is posted on the main thread just before
        // the subscriber receives the balance or the error.
        return WageringApiClient
            .getInstance()
            .getUserAccountBalance()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("FetchAccountBalance: finished")) }
            .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("FetchAccountBalance: finished")) }
    }

    /**
     * Same pattern as fetchAccountBalance, but it yields the WageringUserAccount from
     * getUserAccountInfo under the FetchGameCredit event names.
     */
    fun fetchGameCredit(): Single<WageringUserAccount> {
        EventBus.getDefault().post(ApiActivityStartedEvent("FetchGameCredit: started"))

        return WageringApiClient
            .getInstance()
            .getUserAccountInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("FetchGameCredit: finished")) }
            .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("FetchGameCredit: finished")) }
    }


}
