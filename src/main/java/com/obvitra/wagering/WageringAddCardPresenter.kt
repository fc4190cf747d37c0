/*
 * Drives the card screen's server work and navigation for WageringAddCardFragment. It loads a card
 * by guid, validates the form before moving to the confirmation fragment, and deletes, deactivates
 * or reactivates a card. Each request subscribes on the io scheduler and delivers on the main
 * thread. Each one posts an ApiActivityStartedEvent before the call and a matching
 * ApiActivityFinishedEvent on success or error. Results then reach the fragment's dialogs or a
 * callback.
 */
package com.obvitra.wagering

import android.util.Log

import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.common.ActivityUtils
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.funding.Card
import com.obvitra.wagering.data.models.funding.CardStatus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

/**
 * Holds the fragment directly, and every UI outcome is pushed back through that fragment's
 * methods.
 */
class WageringAddCardPresenter(val addCardFragment : WageringAddCardFragment) : WageringBasePresenter() {

    /**
     * With a null guid nothing is posted and the callback is never called. Otherwise the callback
     * gets the card on success or null on any error, always on the main thread.
     */
    fun getCard(cardGuid: String?, callback: (Card?) -> Unit) {
        cardGuid?.apply {
            EventBus.getDefault().post(ApiActivityStartedEvent("GetCardStarted"))

            // The finished event is posted in doOnSuccess or doOnError, which run before the
            // subscribe lambdas. Listeners therefore see the request end before the callback
            // fires.
            WageringApiClient.getInstance()
                .getCard(cardGuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("GetCardEnd")) }
                .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("GetCardEnd")) }
                .subscribe({ card ->
                    // success
                    callback(card)
                }, { error ->
                    callback(null)
                })

        }
    }


    /**
     * updateCard is passed unchanged to the confirmation fragment and defaults to false.
     */
    fun goToConfirm(updateCard: Boolean = false) {

        // perform validation of all input fields
        val values: Card? = addCardFragment.getInputValues()
        // A null from getInputValues or a failed validateInput leaves the user on the current
        // screen with no navigation.
        values?.let {
            if (addCardFragment.validateInput()) {
                // go to confirmation page
                val wageringActivity = addCardFragment.activity as WageringActivity
                // Requires the fragment to be attached to a WageringActivity, because the as-cast
                // above throws otherwise, including when activity is null.
                wageringActivity.loadNextFragment(WageringConfirmCardFragment.newInstance(values, updateCard))
            }
        }
    }

    /**
     * Needs both a card and its guid. If either is null, no event is posted and no request is
     * made.
     */
    fun deleteCard(card: Card?) {
        card?.let {
            it.guid?.let {guid ->

                EventBus.getDefault().post(ApiActivityStartedEvent("DeleteCardStarted"))

                WageringApiClient.getInstance()
                    .deleteCard(guid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("DeleteCardEnd")) }
                    .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("DeleteCardEnd")) }
                    .subscribe({ result ->
                        Log.i("DeleteCard", "Card Deleted")
                        // On success only the deleted dialog is shown. The error branch instead
                        // closes the open dialog and then shows a message through ActivityUtils.
                        addCardFragment.showDeletedDialog()

                    }, { error -> //error during the request
                        Log.e("DeleteCard", "Unable to delete card")
                        addCardFragment.closeDialog()
                        // A fragment detached before the error arrives shows no message.
                        ActivityUtils.showMsg(addCardFragment.activity ?: return@subscribe, "Unable to delete card at this time. Please try again later.")
                    })
            }
        }
    }

    /**
     * Sets status to INACTIVE on the caller's own Card object before the request is sent. The
     * card's guid must be non-null or the !! throws.
     */
    fun deactivateCard(card: Card?) {

        card?.let {

            // prepare deactivated card object for the request
            it.status = CardStatus.INACTIVE

            EventBus.getDefault().post(ApiActivityStartedEvent("UpdateCardStarted"))

            WageringApiClient
                .getInstance()
                .deactivateCard(it.guid!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("UpdateCardEnd")) }
                .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("UpdateCardEnd")) }
                .subscribe({ result ->
                    Log.i("DeactivateCard", "Card Deactivated")
                    addCardFragment.showDeactivatedDialog()

                }, { error -> //error during the request
                    Log.e("DeactivateCard", "Unable to deactivate card")
                    addCardFragment.closeDialog()
                    ActivityUtils.showMsg(addCardFragment.activity ?: return@subscribe, "Unable to deactivate card at this time. Please try again later.")
                })
        }
    }

    /**
     * Mirrors deactivateCard: status becomes ACTIVE in place, the request goes to activateCard,
     * and both methods share the UpdateCardStarted and UpdateCardEnd event names.
     */
    fun reactivateCard(card: Card?) {

        card?.let {

            // prepare activated card object for the request
            it.status = CardStatus.ACTIVE

            EventBus.getDefault().post(ApiActivityStartedEvent("UpdateCardStarted"))

            WageringApiClient
                .getInstance()
                .activateCard(it.guid!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("UpdateCardEnd")) }
                .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("UpdateCardEnd")) }
                .subscribe({ result ->
                    Log.i("ReactivateCard", "Card Reactivated")
                    addCardFragment.showReactivatedDialog()

                }, { error -> //error during the request
                    Log.e("ReactivateCard", "Unable to reactivate card")
                    addCardFragment.closeDialog()
                    ActivityUtils.showMsg(addCardFragment.activity ?: return@subscribe, "Unable to reactivate the card at this time. Please try again later.")
                })
        }
    }
}
