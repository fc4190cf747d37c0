/*
 * Wraps three WageringApiClient requests as Singles that run on the io scheduler and deliver on
 * the main thread. Each request is bracketed by an ApiActivityStartedEvent and an
 * ApiActivityFinishedEvent posted on the default EventBus. Subclasses inherit these fetches and
 * may override goToNext.
 */
package com.obvitra.credit

import android.util.Log
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.UserAccountBalance
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Card
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

abstract class CreditBasePresenter {

  fun fetchCardsRequest(): Single<List<Card>> {
    // The started event is posted when this method is called, before anyone subscribes, and the
    // finished event follows on either success or error.
    EventBus.getDefault().post(ApiActivityStartedEvent("WageringFetchCards: started"))
    return WageringApiClient.getInstance()
        .getUserCards()
        .doOnError {
          EventBus.getDefault().post(ApiActivityFinishedEvent("WageringFetchCards: ended"))
        }
        .doOnSuccess {
          EventBus.getDefault().post(ApiActivityFinishedEvent("WageringFetchCards: ended"))
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
  }

  fun fetchBankAccountsRequest(): Single<List<BankAccount>> {
    EventBus.getDefault().post(ApiActivityStartedEvent("WageringFetchBankAccounts: started"))
    return WageringApiClient.getInstance()
        .getUserBankAccounts()
        .doOnError {
          EventBus.getDefault().post(ApiActivityFinishedEvent("WageringFetchBankAccounts: ended"))
        }
        .doOnSuccess {
          EventBus.getDefault().post(ApiActivityFinishedEvent("WageringFetchBankAccounts: ended"))
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
  }

  fun fetchAccountBalance(): Single<UserAccountBalance> {
    EventBus.getDefault().post(ApiActivityStartedEvent("FetchAccountBalance: started"))

    return WageringApiClient.getInstance()
        .getUserAccountBalance()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError {
          EventBus.getDefault().post(ApiActivityFinishedEvent("FetchAccountBalance: finished"))
        }
        .doOnSuccess {
          EventBus.getDefault().post(ApiActivityFinishedEvent("FetchAccountBalance: finished"))
        }
  }

  /**
   * Moves on to the next step. The default implementation only logs;
   * subclasses override it.
   */
  open fun goToNext() {
    Log.d("WageringBasePresenter", "goToNext() not overridden by child!")
  }


}
