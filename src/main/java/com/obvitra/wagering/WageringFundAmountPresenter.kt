/*
 * Submits a deposit transaction through the wagering API client off the main thread and reports
 * the outcome to the fragment that owns this presenter. Start and finish events on the EventBus
 * bracket the request. On success, the cached wagering account balance is replaced, a success
 * dialog is shown, and the deposit amount is logged to Amplitude and AppsFlyer. On failure, HTTP
 * errors go to the API client's error display and any other error gets a generic message.
 */
package com.obvitra.wagering

import android.app.Activity
import android.util.Log

import com.amplitude.api.Amplitude
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.common.AMPLITUDE_WAGERING_MADE_DEPOSIT
import com.obvitra.common.ActivityUtils
import com.obvitra.common.fragments.AppsFlyerEvent
import com.obvitra.user.UserController
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.funding.Transaction

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import retrofit2.HttpException

class WageringFundAmountPresenter(val fundAmountFragment: WageringFundAmountFragment) : WageringBasePresenter() {

    /**
     * The returned Disposable is the caller's handle on the request; disposing it before
     * completion drops both the success and error callbacks.
     */
    fun depositAmount(transaction: Transaction): Disposable {
        // Posted before the request is built; the finished event is posted on both success and
        // error, so every started event gets a matching finished event unless the request is
        // disposed first.
        EventBus.getDefault().post(ApiActivityStartedEvent("depositAmount: start"))

        return WageringApiClient.getInstance().makeDeposit(transaction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError   { EventBus.getDefault().post(ApiActivityFinishedEvent("depositAmount: ended")) }
                .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("depositAmount: ended")) }
                .subscribe({ balance ->
                    Log.i("DepositAmount", "Deposit Accepted: $balance")

                    // The server-returned balance overwrites the cached one; if no wagering
                    // account is loaded, nothing is stored.
                    UserController.getInstance().userWageringAccount?.balance = balance
                    fundAmountFragment.showSuccessDialog()
                    val eventData = JSONObject()
                    eventData.put("AmountDeposited", transaction.transactionAmount)
                    Amplitude.getInstance().logEvent(AMPLITUDE_WAGERING_MADE_DEPOSIT, eventData)
                    // When the fragment is detached, a null context is passed.
                    AppsFlyerEvent(fundAmountFragment.activity?.applicationContext).newDeposit(transaction.transactionAmount)

                }, { error ->
                    if (error is HttpException) {
                        WageringApiClient.showErrorMessages(fundAmountFragment.activity as Activity, error)
                    } else {
                        ActivityUtils.showMsg(fundAmountFragment.activity as Activity, "Unable to add funds at this time")
                    }
                })
    }


}
