/*
 * Loads a user's history and paginated past performances for the profile screen and hands the
 * results to the fragment. Each request posts an ApiActivityStartedEvent as it begins and a
 * matching ApiActivityFinishedEvent on success or error, both tagged with the same call name.
 * Callers receive the Disposable and are responsible for cancelling it.
 */
package com.obvitra.user

import android.util.Log

import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.api.models.PagingatedResponse
import com.obvitra.common.ActivityUtils
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.PastPerformance

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

class UserProfilePresenter(var userProfileFragment: UserProfileFragment) {

    fun fetchUserHistory(userId: Int): Disposable {
        EventBus.getDefault().post(ApiActivityStartedEvent("getUserHistory()"))
        // subscribeOn moves the request to the IO scheduler wherever it sits in the chain. The
        // doOn handlers and the subscriber follow observeOn, so they run on the main thread.
        return UsersApiClient.getInstance().getUserHistory(userId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnError {
                // The finished event is posted on both outcomes so that it pairs with the started
                // event. A subscription disposed before the response arrives posts neither.
                EventBus.getDefault().post(ApiActivityFinishedEvent("getUserHistory()"))
            }
            .doOnSuccess {
                EventBus.getDefault().post(ApiActivityFinishedEvent("getUserHistory()"))
            }
            .subscribe({
                Log.i("UserProfilePresenter", "$it")
                // The history is stored before refreshUI, so the redraw uses the new data.
                userProfileFragment.updateUserHistory(it)
                userProfileFragment.refreshUI()
            }, {
                Log.i("UserProfilePresenter", "$it")
                ActivityUtils.showMsg(userProfileFragment.view, "Unable to fetch user history")
            })
    }

    /**
     * Returns the request without subscribing, so each caller attaches its own handlers. The
     * started event is posted when this method is called, not when the request is subscribed.
     */
    private fun executePastPerformanceCall(userId: Int, page: Int, pageSize: Int): Single<PagingatedResponse<PastPerformance>> {

        EventBus.getDefault().post(ApiActivityStartedEvent("getUserPastPerformances()"))
        return UsersApiClient.getInstance().getUserPastPerformances(userId, page, pageSize)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnError {
                EventBus.getDefault().post(ApiActivityFinishedEvent("getUserPastPerformances()"))
            }
            .doOnSuccess {
                EventBus.getDefault().post(ApiActivityFinishedEvent("getUserPastPerformances()"))
            }
    }

    fun fetchUserPastPerformances(userId: Int, page: Int, pageSize: Int) : Disposable {

        return executePastPerformanceCall(userId, page, pageSize).subscribe({
            // Appends this page's results to the items already shown.
            userProfileFragment.addPastPerformanceItems(it.results)
        }, {
            Log.i("UserProfilePresenter", "Unable to fetch past performances: ${it.localizedMessage}")
            ActivityUtils.showMsg(userProfileFragment.view, "Unable to fetch past performances")
        })
    }

    fun fetchInitialUserPastPerformances(userId: Int): Disposable {
        // Requests page 1 with INIT_PAST_PERFORMANCE_COUNT items as the first batch.
        return executePastPerformanceCall(userId, 1, UserProfileFragment.INIT_PAST_PERFORMANCE_COUNT)
            .subscribe({
                // The response must carry count, which is passed along with the first page's
                // results.
                userProfileFragment.initializePastPerformanceItems(it.results, it.count!!)
            }, {
                Log.i("UserProfilePresenter", "Unable to fetch past performances: ${it.localizedMessage}")
                ActivityUtils.showMsg(userProfileFragment.view, "Unable to fetch past performances")
            })
    }
}
