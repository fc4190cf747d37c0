/*
 * Sends a bank account to the wagering API as a new or an updated account, running the request on
 * the IO scheduler and handling the result on the main thread. Each call posts a started event
 * before the request and a finished event on success or on error, all labelled AddBankAccount.
 * Only addAccount tells the fragment to show its next-steps panel, and both show the same message
 * on failure.
 */
package com.obvitra.wagering

import android.util.Log

import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.common.ActivityUtils
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.funding.BankAccount

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class WageringConfirmBankPresenter(val bankConfirmFragment: WageringConfirmBankFragment): WageringBasePresenter() {
    fun addAccount(bankAccount: BankAccount) {

        // Posted before subscribing, so listeners see the start even when the request fails at
        // once.
        EventBus.getDefault().post(ApiActivityStartedEvent("AddBankAccount: start"))

        WageringApiClient.getInstance().addBankAccount(bankAccount).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // doOnError and doOnSuccess come after observeOn, so these events are posted on
                // the main thread before the matching subscribe callback runs.
                EventBus.getDefault().post(ApiActivityFinishedEvent("AddBankAccount: error"))
            }
            .doOnSuccess {
                EventBus.getDefault().post(ApiActivityFinishedEvent("AddBankAccount: finish"))
            }
            .subscribe({ account ->
                Log.i("AddBankAccount", "Add bank account: ${account}")

                // Runs on the main thread; a fragment whose view is already gone shows nothing.
                bankConfirmFragment.showNextSteps()

            }) { error ->
                Log.d("AddBankAccount", "Unable to add bank account: $error")
                // A fragment detached before the error arrives shows no message.
                ActivityUtils.showMsg(bankConfirmFragment.activity ?: return@subscribe, "An error occured. Please try again later.")
            }

    }

    fun updateAccount(bankAccount: BankAccount) {

        EventBus.getDefault().post(ApiActivityStartedEvent("AddBankAccount: start"))

        // On success this only logs, so the fragment keeps its review panel.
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
                ActivityUtils.showMsg(bankConfirmFragment.activity ?: return@subscribe, "An error occured. Please try again later.")
            }
    }
}
