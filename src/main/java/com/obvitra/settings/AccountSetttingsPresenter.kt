/*
 * Sends edits from the account settings dialog to the server and copies the accepted values into
 * the cached logged-in user. Each update posts an ApiActivityStartedEvent, subscribes the request
 * on the io scheduler and observes it on the main thread. It posts an ApiActivityFinishedEvent in
 * doOnSuccess or doOnError, before the result reaches the subscriber. Account edits run in two
 * steps: updateUserAccount sends name and email, then chains into updateWageringAccount only when
 * the fragment reports a wagering change. In that case the second call takes over closing the
 * editor and showing the success message. All feedback goes through the fragment given to the
 * constructor.
 */
package com.obvitra.settings

import android.util.Log

import com.amplitude.api.Amplitude
import com.google.gson.JsonObject
import com.obvitra.BuildConfig
import com.obvitra.api.ErrorUtils
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.common.AMPLITUDE_STABLE_RENAME
import com.obvitra.common.ActivityUtils
import com.obvitra.user.UserController
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.User
import com.obvitra.wagering.api.WageringApiClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

/**
 * The fragment is used only for feedback: its view and context carry messages, and its editor and
 * refresh methods are called from the result callbacks.
 */
class AccountSetttingsPresenter(val settingsDialogFragment: AccountSettingsDialogFragment) {

    fun updateStableName(newValue: String?) {
        // A null newValue does nothing: no event is posted and no request is made.
        newValue?.let{
            val jo = JsonObject().apply {
                addProperty("stable_name", newValue)
            }

            val eventName = "UpdateStableName"
            // The started event is posted on the caller's thread before subscribing, and both the
            // success and error branches post one finished event, so every start is paired with
            // one finish.
            EventBus.getDefault().post(ApiActivityStartedEvent("${eventName}: Started"))
            UsersApiClient.getInstance()
                    .updateUserProfile(jo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError {
                        EventBus.getDefault().post(ApiActivityFinishedEvent("${eventName}: Finished"))
                    }
                    .doOnSuccess {
                        EventBus.getDefault().post(ApiActivityFinishedEvent("${eventName}: Finished"))
                    }
                    .subscribe(
                            {
                                // The cache takes the stableName from the server's response, not
                                // newValue, so if the response carries no name the cached name
                                // becomes null.
                                UserController.getInstance().loggedInUser?.stableName = it?.stableName
                                ActivityUtils.showMsg(settingsDialogFragment.view, "Stable name updated!")
                                Amplitude.getInstance().logEvent(AMPLITUDE_STABLE_RENAME)
                                // The editor closes only on success; on failure refreshUI runs
                                // instead and the cached user is left unchanged.
                                settingsDialogFragment.hideStableNameEditor()

                            },

                            {
                                // The server's error detail is shown when parseApiError yields
                                // one; otherwise the fixed fallback text is used.
                                val apiError = ErrorUtils.parseApiError(it)
                                ActivityUtils.showError(settingsDialogFragment.context, apiError?.detail?:"Unable to update stable name")
                                settingsDialogFragment.refreshUI()
                            }
                    )


        }

    }

    fun updateDepositLimit(newValue: Int?) {

        // Same null rule as updateStableName; unlike that method, success here hides no editor.
        newValue?.let{
            val jo = JsonObject().apply {
                addProperty("deposit_limit", newValue)
            }


            val eventName = "UpdateStableDepositLimit"
            EventBus.getDefault().post(ApiActivityStartedEvent("${eventName}: Started"))
            UsersApiClient.getInstance()
                    .updateUserProfile(jo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError {
                        EventBus.getDefault().post(ApiActivityFinishedEvent("${eventName}: Finished"))
                    }
                    .doOnSuccess {
                        EventBus.getDefault().post(ApiActivityFinishedEvent("${eventName}: Finished"))
                    }
                    .subscribe(
                            {
                                // As with the stable name, the cached limit is the value the
                                // server returns, which may differ from newValue.
                                UserController.getInstance().loggedInUser?.depositLimit = it?.deposit_limit
                                ActivityUtils.showMsg(settingsDialogFragment.view, "Deposit limit updated!")
                                Amplitude.getInstance().logEvent(AMPLITUDE_STABLE_RENAME)
                            },

                            {
                                val apiError = ErrorUtils.parseApiError(it)
                                ActivityUtils.showError(settingsDialogFragment.context, apiError?.detail?:"Unable to update deposit limit")
                                settingsDialogFragment.refreshUI()
                            }
                    )



        }

    }


    fun updateUserAccount(updatedUser: User) {
        // Only first name, last name and email go to this endpoint; address, phone and county
        // reach the server only through updateWageringAccount.
        val jo = JsonObject().apply {
            addProperty("first_name", updatedUser.firstName)
            addProperty("last_name", updatedUser.lastName)
            addProperty("email", updatedUser.email)

        }

        val eventName = "UpdateUserAccount"
        EventBus.getDefault().post(ApiActivityStartedEvent("$eventName: started"))
        UsersApiClient.getInstance()
                .updateUser("Android", "119".toInt(), jo)
                .doOnError {
                    EventBus.getDefault().post(ApiActivityFinishedEvent("$eventName: ended"))
                }
                .doOnSuccess {
                    EventBus.getDefault().post(ApiActivityFinishedEvent("$eventName: ended"))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // The cached user takes the nested user values from the response; a
                            // response with no user clears all three fields.
                            val loggedUser = UserController.getInstance()?.loggedInUser
                            loggedUser?.apply {
                                firstName = it?.user?.firstName
                                lastName = it?.user?.lastName
                                email = it?.user?.email
                            }

                            // When a wagering change is reported, closing the editor and the
                            // success message happen only if the wagering call succeeds. If that
                            // call fails, this user update has already been saved on the server
                            // and in the cache, while the editor stays open.
                            if(settingsDialogFragment.hasWageringAccountChange(updatedUser)) {
                                updateWageringAccount(updatedUser)
                            }else {

                                settingsDialogFragment.hideUserInfoEditor()
                                settingsDialogFragment.refreshUI()
                                ActivityUtils.showMsg(settingsDialogFragment.view, "Settings updated!")
                            }
                            },

                        {error->
                            Log.i("UserAccountUpdate", "Error: ${error.localizedMessage}")
                            // On failure the cache is untouched and refreshUI is not called, so
                            // the editor keeps whatever the user typed.
                            ActivityUtils.showMsg(
                                    settingsDialogFragment.view,
                                    "Unable to update settings at this time. Please try again."
                            )

                        }
                )

    }


    /**
     * Update the user's wagering account
     */
    fun updateWageringAccount(updatedUser: User) {
        // With no cached wagering account this returns without posting a started event, so no busy
        // indicator is left pending, but the editor also stays open and no message is shown.
        // A copy is edited and sent; the cached account takes the server's answer only on success,
        // so a failed request leaves it as the server has it.
        val userWageringAccount = UserController.getInstance().userWageringAccount?.let { it.copy(demographics = it.demographics?.copy()) } ?: return
        // Location fields come from updatedUser.location and the phone from updatedUser.phone. If
        // demographics is null, none of these assignments take effect and the copy is sent as it
        // was cached.
        userWageringAccount.apply {
            demographics?.firstName = updatedUser.firstName
            demographics?.lastName = updatedUser.lastName
            demographics?.addressLine1 = updatedUser.location.address1
            demographics?.addressLine2 = updatedUser.location.address2

            demographics?.city = updatedUser.location.city
            demographics?.state = updatedUser.location.state
            demographics?.postalCode = updatedUser.location.zipCode
            demographics?.phoneNumber = updatedUser.phone


            // County is only used by the UK build
            if(BuildConfig.FLAVOR == "uk") demographics?.county = updatedUser.county

        }

        val eventName = "UpdateWageringAccount"
        // The started event is posted only after the cache check above has passed, so the early
        // return never leaves a start without a finish.
        EventBus.getDefault().post(ApiActivityStartedEvent("$eventName: started"))

        WageringApiClient.getInstance()
                .updateUserAccountInfo(userWageringAccount)
                .doOnError {
                    EventBus.getDefault().post(ApiActivityFinishedEvent("$eventName: ended"))
                }
                .doOnSuccess {
                    EventBus.getDefault().post(ApiActivityFinishedEvent("$eventName: ended"))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // The server's returned account replaces the cached one, so later
                            // reads use what the server accepted.
                            UserController.getInstance().userWageringAccount = it
                            // This is the success path for the chained case from
                            // updateUserAccount, so it repeats that method's close, refresh and
                            // message steps.
                            settingsDialogFragment.hideUserInfoEditor()
                            settingsDialogFragment.refreshUI()
                            ActivityUtils.showMsg(settingsDialogFragment.view, "Settings updated!")

                        },

                        {
                            // As in updateUserAccount, a failure only logs and shows a message;
                            // the editor stays open and no refresh runs.
                            Log.i("WageringAccountUpdate", "Error: ${it.localizedMessage}")
                            ActivityUtils.showMsg(
                                    settingsDialogFragment.view,
                                    "Unable to update settings at this time. Please try again."
                            )

                        }
                )

    }


}
