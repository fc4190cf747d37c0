/*
 * Sends a card to the wagering API and reports the outcome back to the confirm-card fragment. Each
 * call posts a started event on the EventBus, runs the request on the IO scheduler and observes
 * the result on the main thread. A finished event is posted on success or error before the
 * subscriber callbacks run. Success calls the fragment's next-steps or updated method. HTTP
 * failures go to WageringApiClient.showErrorMessages, and any other failure shows a generic
 * message.
 */
package com.obvitra.wagering

import android.util.Log

import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.common.ActivityUtils
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.funding.Card

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

import retrofit2.HttpException

class WageringConfirmCardPresenter(val cardConfirmFragment: WageringConfirmCardFragment): WageringBasePresenter() {
	fun addCard(card: Card) {
		// Show spinner while adding card
		EventBus.getDefault().post(ApiActivityStartedEvent("AddCard: start"))

		// Add card
		WageringApiClient.getInstance().addCard(card)
			.subscribeOn(Schedulers.io() ).observeOn( AndroidSchedulers.mainThread() )
			.doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("AddCard: error")) }
			.doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("AddCard: finish"))}
			.subscribe(
				{ response ->
					Log.i("AddCard", "Add card: $response")
					// This runs on the main thread because of observeOn, so changing view
					// visibility here is allowed.
					cardConfirmFragment.showNextSteps()
				},
				{ error ->
					if (error is HttpException) {
						// The return@subscribe skips the message when the fragment is no longer
						// attached to an activity.
						WageringApiClient.showErrorMessages(cardConfirmFragment.activity ?: return@subscribe, error)
					} else {
						Log.d("Add Card", "Unable to add card: $error")
						ActivityUtils.showMsg(
							cardConfirmFragment.activity ?: return@subscribe,
							"Error processing card submission. Please try again or contact support."
						)
					}
				}
			)
	}
	/**
	 * Mirrors addCard and differs only in the endpoint, the event tags and the success callback.
	 */
	fun updateCard(card: Card) {
		// Show spinner while updating card
		EventBus.getDefault().post(ApiActivityStartedEvent("UpdateCard: start"))

		// Update card
		WageringApiClient.getInstance().updateCard(card)
			.subscribeOn(Schedulers.io() ).observeOn( AndroidSchedulers.mainThread() )
			.doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("UpdateCard: error")) }
			.doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("UpdateCard: finish"))}
			.subscribe(
				{ response ->
					Log.i("UpdateCard", "Add card: $response")
					// An update shows a success dialog instead of the next-steps section.
					cardConfirmFragment.showCardUpdated()
				},
				{ error ->
					if (error is HttpException) {
						WageringApiClient.showErrorMessages(cardConfirmFragment.activity ?: return@subscribe, error)
					} else {
						Log.d("UpdateCard", "Unable to add card: $error")
						ActivityUtils.showMsg(
							cardConfirmFragment.activity ?: return@subscribe,
							"Error processing card submission. Please try again or contact support."
						)
					}
				}
			)
	}
}
