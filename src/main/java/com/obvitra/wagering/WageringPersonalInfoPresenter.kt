/*
 * Submits the personal-info step of the wagering sign-up. goToNext checks the fragment's input,
 * stores it on the hosting WageringActivity, and sends it to the server through addUserAccount.
 * That request is wrapped in started and finished EventBus events, and its outcome is shown to the
 * user as a message or an error.
 */
package com.obvitra.wagering

import android.util.Log

import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.common.ActivityUtils
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.UserAccount
import com.obvitra.wagering.data.models.UserAccountRequest

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class WageringPersonalInfoPresenter(val personalInfoFragment: WageringPersonalInfoFragment) :
    WageringBasePresenter() {

    override fun goToNext() {
        if (personalInfoFragment.validateInput()) {
            (personalInfoFragment.activity as WageringActivity).userAccount = personalInfoFragment.getInputValues()
            addUserAccount(personalInfoFragment.getInputValues())
        }
    }

    private fun addUserAccount(account: UserAccount) {
        val addUserAccount = UserAccountRequest(
            "${account.firstName} ${account.lastName}",
            account
        )

        EventBus.getDefault().post(ApiActivityStartedEvent("addUserAccount: started"))

        WageringApiClient.getInstance().addUserAccount(addUserAccount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("addUserAccount: finished")) }
            .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("addUserAccount: finished")) }
            .subscribe(
                { response ->
                    Log.d("PersonalInfoPresenter", "Got response! $response")
                    // If the fragment has no activity, the lambda returns early and no message is
                    // shown.
                    ActivityUtils.showMsg(personalInfoFragment.activity ?: return@subscribe, "Account created!")
                },
                { error ->
                    Log.d("PersonalInfoPresenter", "Got error! $error")
                    ActivityUtils.showError(personalInfoFragment.context, "Unable to create account. Please try again.")
                }
            )


    }


}
