/*
 * Runs the main screen's network calls for the logged-in user and spreads the results through the
 * shared UserController singleton, the MainActivity and the EventBus. Each fetch does nothing when
 * no user is logged in. Otherwise it posts an ApiActivityStartedEvent, runs the request on the io
 * scheduler, hands results to the Android main thread, and posts an ApiActivityFinishedEvent on
 * success or error. On the "uk" flavor, the wagering-account fetch goes on to checkGameStopStatus.
 * That check either posts the balance and account-updated events or logs the user out.
 */
package com.obvitra

import android.util.Log
import android.widget.Toast

import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.notifications.api.NotificationsApiClient
import com.obvitra.notifications.data.models.Notification
import com.obvitra.notifications.events.UserNotificationsUpdated
import com.obvitra.user.UserController
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.User
import com.obvitra.user.data.models.UserCheckStatus
import com.obvitra.user.events.CHRIMSUserReturningEvent
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.WageringUserAccount

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat

import org.greenrobot.eventbus.EventBus

/**
 * Contains all references to the domain layer, in this case the network api's.  This will be used to keep the main activity focused on just the UI.  The presenter will come in contact
 * with anything that communicates with a server.  Any events that need to be made to the UI thread, will be made after receiving an event from the domain layer.
 */
class MainActivityPresenter(private val mainActivity: MainActivity) {


    /**
     * The notify flag controls only the started and finished progress events; the callback, the
     * store and the bubble refresh run either way. On error the callback is never called, and the
     * stored notifications keep their previous value.
     */
    fun fetchUserNotifications(notify: Boolean = true, callback: (ArrayList<Notification>) -> Unit) {
        // With no logged-in user nothing is requested and the callback is never invoked.
        UserController.getInstance().loggedInUser?.let {
            if(notify) EventBus.getDefault().post(ApiActivityStartedEvent("UserNotifications: start"))
            NotificationsApiClient.getInstance()
                    .getNotificationsForUser()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { t: Throwable ->
                        if(notify) EventBus.getDefault().post(ApiActivityFinishedEvent("UserNotifications: error: $t"))
                    }
                    .doOnSuccess {
                        // doOnSuccess and doOnError run before the subscribe consumers, so the
                        // finished event is posted before the callback runs.
                        if(notify) EventBus.getDefault().post(ApiActivityFinishedEvent("UserNotifications: finished"))
                    }
                    .subscribe(
                            { response ->
                                println("results: ${response.results}")
                                // The callback runs before the list is stored, so a callback that
                                // reads UserController.userNotifications still sees the previous
                                // list.
                                callback(response.results)
                                UserController.getInstance().userNotifications = response.results
                                // The bubble is refreshed here directly, and again by
                                // MainSubscriber when it receives the UserNotificationsUpdated
                                // event posted next.
                                mainActivity.updateNotificationBubble()
                                EventBus.getDefault().post(UserNotificationsUpdated())
                            },
                            { error ->
                                Log.i("Notifications", "Error fetching notifications: $error")
                            }
                    )
        }
    }

    /**
     * The user captured here is the one later passed to checkGameStopStatus or to
     * CHRIMSUserReturningEvent, even if the logged-in user changes before the response arrives.
     */
    fun fetchUserWageringAccount() {
        UserController.getInstance().loggedInUser?.let { user ->
            EventBus.getDefault().post(ApiActivityStartedEvent("FetchUserWageringAccount: start"))
            WageringApiClient.getInstance()
                    .getUserAccountInfo()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { t: Throwable ->
                        EventBus.getDefault().post(ApiActivityFinishedEvent("FetchUserWageringAccount: error: $t"))
                    }
                    .doOnSuccess {
                        EventBus.getDefault().post(ApiActivityFinishedEvent("FetchUserWageringAccount: finished"))
                    }
                    .subscribe(
                            { userWageringAccount ->
                                Log.d("Wagering account res", userWageringAccount.toString())

                                // The account is stored before the phone copy, and the logged-in
                                // user's phone becomes null when the account has no demographics.
                                UserController.getInstance().userWageringAccount = userWageringAccount
                                UserController.getInstance().loggedInUser?.phone = userWageringAccount.demographics?.phoneNumber

                                val userStatus = UserController.getInstance().userWageringAccount
                                if (userStatus != null) {
                                    Log.d("accountStatus", userStatus.accountStatus.toString())
                                    // The game-stop check only applies to the "uk" build
                                    if (BuildConfig.FLAVOR == "uk") {
                                        // On the "uk" flavor the balance and account-updated
                                        // events are posted only after the exclusion check
                                        // succeeds.
                                        checkGameStopStatus(user, userWageringAccount)
                                    }
                                    else {
                                        // MainSubscriber handles FetchUserAccountBalanceEvent by
                                        // calling activity.updateUserAccountBalance.
                                        EventBus.getDefault().post(FetchUserAccountBalanceEvent())
                                        EventBus.getDefault().post(UserWageringAccountUpdated()) // TODO: Check if it's appropriate to be posting the account balance
                                    }
                                }
                            },
                            {
                                // Any failure clears the stored account and posts
                                // CHRIMSUserReturningEvent with the captured user. MainSubscriber
                                // answers that event by opening SignupActivity with the user as
                                // JSON.
                                Log.d("MainActivityPresenter", "Unable to fetch user wagering account")
                                UserController.getInstance().userWageringAccount = null
                                EventBus.getDefault().post(CHRIMSUserReturningEvent(user))
                            }
                    )
        }
    }

    /**
     * Builds a UserCheckStatus from the user's name and email plus the account's demographics,
     * then sends it to checkExcludeStatus. Success posts the same two events as the non-uk path.
     * Any error logs the user out.
     */
    fun checkGameStopStatus(user: User, wageringUserAccount: WageringUserAccount) {

        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        // A missing date of birth leaves both date and dateOfBirth null. A present one must match
        // the input pattern, for example "1990-04-12T00:00:00", and is then reformatted with
        // CommonUIUtils.dateFormatDiff.
        val date = wageringUserAccount.demographics?.dateOfBirth?.let { inputFormat.parse(it) }
        val dateOfBirth = date?.let { CommonUIUtils.dateFormatDiff.format(it) }
        print ("dateOfBirth: ${dateOfBirth}")

        Log.d("MainActivityPresenter", "Unable to fetch user wagering account")
        // Postal code and phone are read from the account stored in UserController, not from the
        // wageringUserAccount parameter. When called from fetchUserWageringAccount, these are the
        // same object because it is stored first.
        val checkStatus = UserCheckStatus(user.firstName, user.lastName, dateOfBirth,user.email,UserController.getInstance().userWageringAccount?.demographics?.postalCode,UserController.getInstance().userWageringAccount?.demographics?.phoneNumber)

        EventBus.getDefault().post(ApiActivityStartedEvent("checkingGameStop: start"))
        UsersApiClient.getInstance()
                .checkExcludeStatus(checkStatus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { t: Throwable ->
                    EventBus.getDefault().post(ApiActivityFinishedEvent("checkingGameStop: error: ${t.message}"))
                }
                .doOnSuccess {
                    EventBus.getDefault().post(ApiActivityFinishedEvent("checkingGameStop : finished"))
                }
                .subscribe(
                        { response ->

                            EventBus.getDefault().post(FetchUserAccountBalanceEvent())
                            EventBus.getDefault().post(UserWageringAccountUpdated()) // TODO: Check if it's appropriate to be posting the account balance

                        },
                        { error ->
                            println("error: ${error.message}")
                            // Every error from the check takes this branch, whatever its cause.
                            val toast = Toast.makeText(mainActivity.applicationContext, "Error: You are prohibited from joining due to GameStop policies.", Toast.LENGTH_LONG)
                            toast.show()
                            // The logout happens before the navigation to the login screen.
                            UserController.getInstance().logout()
                            UserController.getInstance().goToLogin(mainActivity)
                        }
                )
    }

}
