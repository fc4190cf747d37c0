package com.obvitra.common

import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.common.api.SalesForceApiClient
import com.obvitra.common.data.WebToCaseRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class GameSupportPresenter(private val gameSupportDialog: GameSupportDialog) {

    /**
     * Sends the form as a SalesForce case. On success the dialog closes and the message shows on
     * the activity; on failure the dialog stays open with the entered text.
     */
    fun submitWebToCase(request: WebToCaseRequest) {
        // The finished event is posted from both doOnComplete and doOnError, so success and
        // failure each close the started one.
        EventBus.getDefault().post(ApiActivityStartedEvent("submitWebToCase: started"))
        SalesForceApiClient.getInstance().submitWebToCase(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { EventBus.getDefault().post(ApiActivityFinishedEvent("submitWebToCase: finished")) }
            .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("submitWebToCase: finished")) }
            .subscribe({
                // activity is null once the dialog is detached; the message then isn't shown.
                gameSupportDialog.activity?.let {
                    ActivityUtils.showMsg(it, "Your request has been sent. Our support team will contact you.")
                }
                // isAdded keeps dismiss from running on a dialog that is already gone.
                if (gameSupportDialog.isAdded) gameSupportDialog.dismiss()
            }, {
                // context is null after detach, and showError then shows nothing.
                ActivityUtils.showError(gameSupportDialog.context, "Unable to send your request. Please try again.")
            })
    }
}
