/*
 * Sends a newly entered SSN for the signed-in wagering account and reports the outcome to
 * WageringSSNDialog. The SSN is written into the cached account held by UserController, and that
 * account is sent as an update. On success, the server's reply replaces the cache.
 */
package com.obvitra.wagering

import android.util.Log

import com.obvitra.UserWageringAccountUpdated
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.user.UserController
import com.obvitra.wagering.api.WageringApiClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class WageringSSNPresenter(val ssnDialog: WageringSSNDialog) {
    fun setSSN(ssn: String?) {
        // A null SSN or no cached account ends the call with no request, no events and no dialog.
        ssn?.let { enteredSSN ->
            val wagerInfo = UserController.getInstance().userWageringAccount
            wagerInfo?.let { account ->
                account.demographics?.ssn = enteredSSN
                EventBus.getDefault().post(ApiActivityStartedEvent("UpdateSSN: started"))
                WageringApiClient.getInstance().updateUserAccountInfo(account)
                    .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("UpdateSSN: end")) }
                    .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("UpdateSSN: end")) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { updatedAccount ->
                            UserController.getInstance().userWageringAccount = updatedAccount
                            // The cached account is replaced with the server's copy, and the lobby
                            // told, before success is shown.
                            EventBus.getDefault().post(UserWageringAccountUpdated())
                            ssnDialog.showSuccess()
                        },
                        { error ->
                            Log.i("UpdateSSN", "error: ${error.localizedMessage}")
                            // Only the error is logged; the cached account is not restored before
                            // the error dialog opens.
                            ssnDialog.showError()
                        }
                    )
            }
        }
    }
}
