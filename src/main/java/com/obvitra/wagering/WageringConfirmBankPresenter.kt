package com.obvitra.wagering

import android.app.Activity
import android.util.Log

import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.common.ActivityUtils
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.funding.BankAccount

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

/**
 * Posts a started event before each request and exactly one finished event, on error or success,
 * so any listener tracking API activity stays balanced.
 */
class WageringConfirmBankPresenter(val bankConfirmFragment: WageringConfirmBankFragment): WageringBasePresenter() {
    fun addAccount(bankAccount: BankAccount) {

        EventBus.getDefault().post(ApiActivityStartedEvent("AddBankAccount: start"))

        // The request runs on the io scheduler and results are delivered on the main thread, since
        // the callbacks touch views.
        WageringApiClient.getInstance().addBankAccount(bankAccount).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                EventBus.getDefault().post(ApiActivityFinishedEvent("AddBankAccount: error"))
            }
            .doOnSuccess {
                EventBus.getDefault().post(ApiActivityFinishedEvent("AddBankAccount: finish"))
            }
            .subscribe({ account ->
                Log.i("AddBankAccount", "Add bank account: ${account}")

                // Runs on the main thread; requireView() throws if the fragment view is already
                // gone when the response arrives.
                bankConfirmFragment.showNextSteps()

            }) { error ->
                Log.d("AddBankAccount", "Unable to add bank account: $error")
                // The cast fails if the fragment is detached when the error arrives.
                ActivityUtils.showMsg(bankConfirmFragment.activity as Activity, "An error occured. Please try again later.")
            }

    }

    fun updateAccount(bankAccount: BankAccount) {

        EventBus.getDefault().post(ApiActivityStartedEvent("AddBankAccount: start"))

        // On success only a log line is written; the screen stays on the review layout.
        WageringApiClient.getInstance().updateBankAccount(bankAccount).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                EventBus.getDefault().post(ApiActivityFinishedEvent("AddBankAccount: error"))
            }
            .doOnSuccess {
                EventBus.getDefault().post(ApiActivityFinishedEvent("AddBankAccount: finish"))
            }
            .subscribe({ account ->
                Log.i("AddBankAccount", "Update bank account: ${account}")
            }) { error ->
                Log.d("AddBankAccount", "Unable to add bank account: $error")
                ActivityUtils.showMsg(bankConfirmFragment.activity as Activity, "An error occured. Please try again later.")
            }
    }
}
