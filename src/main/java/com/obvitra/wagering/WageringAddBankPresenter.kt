/*
 * Runs the bank-account actions behind the add-bank screen: moving to confirmation, deleting,
 * deactivating and reactivating. Each server call runs on the IO scheduler and delivers its result
 * on the main thread. On the event bus, each call is bracketed by a started and a finished
 * API-activity event, and the finished event is posted on both success and error. Results go back
 * through the fragment passed to the constructor, which shows a dialog on success, or closes its
 * dialog and shows a message on failure. Deactivate and reactivate share updateAccount and differ
 * only in the status they set before sending.
 */
package com.obvitra.wagering

import android.app.Activity
import android.util.Log
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.common.ActivityUtils
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.BankAccountStatus
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class WageringAddBankPresenter(val addBankFragment: WageringAddBankFragment) : WageringBasePresenter() {

    /**
     * Returns an unsubscribed Single. The started event is posted at once, but the request only
     * runs when the caller subscribes.
     */
    private fun updateAccount(bankAccount: BankAccount) : Single<BankAccount> {
        EventBus.getDefault().post(ApiActivityStartedEvent("UpdateBankAccountStarted"))
        return WageringApiClient.getInstance().updateBankAccount(bankAccount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("UpdateBankAccountEnd")) }
            .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("UpdateBankAccountEnd")) }
    }

    fun goToConfirm(update: Boolean = false) {
        val accountInfo = addBankFragment.getInputValues()
        // Both the collected values and the field checks must pass. The fragment's activity is
        // cast to WageringActivity, and update is handed on unchanged to the confirmation screen.
        if (accountInfo != null && addBankFragment.validateInput()) {
            (addBankFragment.activity as WageringActivity).loadNextFragment(WageringConfirmBankFragment.newInstance(accountInfo, update))
        }
    }

    fun deleteAccount(bankAccount: BankAccount?) {
        // A null account or a null guid skips the request and posts no events.
        bankAccount?.guid?.also {
            EventBus.getDefault().post(ApiActivityStartedEvent("DeleteAccountStarted"))
            WageringApiClient.getInstance().deleteBankAccount(it)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("DeleteAccountEnd")) }
                .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("DeleteAccountEnd")) }
                .subscribe(
                    {
                        Log.i("DeleteBankAccount", "Bank Account Deleted")
                        addBankFragment.showDeletedDialog()
                    },
                    {
                        Log.e("DeleteCard", "Unable to delete account")
                        addBankFragment.closeDialog()
                        ActivityUtils.showMsg(addBankFragment.activity as Activity, "Unable to delete account at this time. Please try again later.")
                    }
                )
        }
    }

    fun deactivateAccount(bankAccount: BankAccount?) {
        bankAccount?.also {
            // The status is set on the passed object itself before the request is sent, so the
            // caller's instance reads INACTIVE even if the update fails.
            it.status = BankAccountStatus.INACTIVE
            updateAccount(it)
                .subscribe(
                    { t: BankAccount? ->
                        Log.i("DeactivateAccount", "Bank Account Deactivated")
                        addBankFragment.showDeactivatedDialog()
                    },
                    {
                        Log.e("DeactivateAccount", "Unable to deactivate account")
                        addBankFragment.closeDialog()
                        ActivityUtils.showMsg(addBankFragment.activity as Activity, "Unable to deactivate account at this time. Please try again later.")
                    }
                )
        }
    }

    fun reactivateAccount(bankAccount: BankAccount?) {
        bankAccount?.also {
            // As with deactivation, the caller's object is changed to ACTIVE before the server
            // answers.
            it.status = BankAccountStatus.ACTIVE
            updateAccount(it)
                .subscribe(
                    { t: BankAccount? ->
                        Log.i("ReactivateAccount", "Bank Account Reactivated")
                        addBankFragment.showReactivatedDialog()
                    },
                    {
                        Log.e("ReactivateAccount", "Unable to reactivate account")
                        addBankFragment.closeDialog()
                        ActivityUtils.showMsg(addBankFragment.activity as Activity, "Unable to reactivate account at this time. Please try again later.")
                    }
                )
        }
    }
}
