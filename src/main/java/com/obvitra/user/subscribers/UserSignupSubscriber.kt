/*
 * Drives signup as a chain of EventBus events, where each handler posts the next. An
 * Auth0UserCreatedEvent starts an Auth0 login. An Auth0NewUserLoginEvent fetches the Auth0 profile
 * to fill auth0Id and posts Auth0UserSignupEvent. That event registers the user through
 * UsersApiClient and posts CHRIMSNewUserSignupEvent, which creates the wagering account and moves
 * to the confirmation fragment. Failures post UserSignupErrorEvent, which is shown on the
 * activity. A failed wagering account instead opens a dialog whose confirm restarts SignupActivity
 * for a returning user, and the user saved in chrimsUser links those two steps.
 */
package com.obvitra.user.subscribers

import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.UserProfile
import com.google.gson.Gson
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.BuildConfig
import com.obvitra.R
import com.obvitra.api.Auth0Api
import com.obvitra.api.ErrorUtils
import com.obvitra.common.components.CustomConfirmDialogWithOkBtn
import com.obvitra.common.components.DialogResponseListener
import com.obvitra.common.fragments.AppsFlyerEvent
import com.obvitra.signup.SignupActivity
import com.obvitra.signup.SignupConfirmationFragment
import com.obvitra.user.UserController
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.User
import com.obvitra.user.events.Auth0NewUserLoginEvent
import com.obvitra.user.events.Auth0UserCreatedEvent
import com.obvitra.user.events.Auth0UserSignupEvent
import com.obvitra.user.events.CHRIMSNewUserSignupEvent
import com.obvitra.user.events.CHRIMSUserReturningEvent
import com.obvitra.user.events.UserSignupErrorEvent
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.UserAccountRequest

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The activity is the target for error display, fragment navigation, dialogs and the restart, so
 * this object must not outlive it.
 */
class UserSignupSubscriber(private var activity: SignupActivity) : DialogResponseListener {

    /**
     * Set in the wagering-failure branch just before the dialog is shown, and onDialogConfirm
     * reads it with !!, so a confirm must follow that branch.
     */
    private var chrimsUser: User? = null
    /**
     * Holds the failure dialog, and this object is the dialog's response listener.
     */
    private var customConfirmDialogWithOneBtn: CustomConfirmDialogWithOkBtn? = null
    /**
     * Built from the user in onCHRIMSNewUserSignup; the submission below runs only when it is
     * non-null.
     */
    private var userAccountRequest: UserAccountRequest? = null

    /**
     * Runs on the main thread and hands the created user to Auth0Api.login with true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuth0UserCreatedEvent(event: Auth0UserCreatedEvent) {
        Auth0Api.login(event.user, true);
    }


    /**
     * Uses the default thread mode, so it runs on the posting thread; the profile request itself
     * completes through the callback.
     */
    @Subscribe
    fun onAuth0NewUserLoginEvent(event: Auth0NewUserLoginEvent) {
        var credentials = event.credentials
        Auth0Api.getAuthenticationClient().userInfo(credentials.accessToken!!).start(object :
            BaseCallback<UserProfile, AuthenticationException> {
            // The profile id becomes auth0Id; a null profile leaves auth0Id null, but the signup
            // event is still posted with the same credentials.
            override fun onSuccess(uProfile: UserProfile?) {
                val tmpUser = event.user
                tmpUser?.auth0Id = uProfile?.id
                EventBus.getDefault()
                    .post(Auth0UserSignupEvent(tmpUser, credentials))
            }

            // Auth0 failures become signup errors carrying the Auth0 description.
            override fun onFailure(error: AuthenticationException) {
                EventBus.getDefault().post(UserSignupErrorEvent(error?.description!!))
            }
        })
    }

    /**
     * Registers the user with the backend on the io scheduler and handles the outcome on the main
     * thread.
     */
    @Subscribe
    fun onAuth0UserSignup(event: Auth0UserSignupEvent) {

        var tmpUser: User = event.user
        var credentials = event.credentials

        println("registered users: " + tmpUser)

        UsersApiClient.getInstance().signupUser(tmpUser)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.println(
                    Log.DEBUG,
                    "UsersApiClient",
                    "New user created, calling login"
                )
                // Only a non-null returned user is logged in and reported through AppsFlyerEvent,
                // while the event below is posted either way and carries the locally built user
                // rather than the returned one.
                val user: User? = it.user
                if (user != null) {
                    UserController.getInstance()
                        .loginAndFetchUser(user, credentials.accessToken!!, credentials.idToken!!)
                    val afEvent = AppsFlyerEvent(activity.applicationContext)
                    afEvent.registrationCompletedNewUser(user.auth0Id, user.id?.toString())

                }
                println("--user--: " + tmpUser)
                EventBus.getDefault().post(CHRIMSNewUserSignupEvent(tmpUser))
            }, {
                WaitDialog.dismiss()
                println("error: " + it.localizedMessage)
                val error = ErrorUtils.parseApiError(it);
                EventBus.getDefault()
                    .post(UserSignupErrorEvent(error?.detail ?: "Unable to signup user"))
            })

    }

    /**
     * Main thread is needed because both calls touch the UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserError(event: UserSignupErrorEvent) {
        WaitDialog.dismiss()
        activity.showError(event.msg)
    }

    /**
     * Uses the default thread mode; it builds the account request for the current build flavor and
     * submits it.
     */
    @Subscribe
    fun onCHRIMSNewUserSignup(event: CHRIMSNewUserSignupEvent) {

        val user: User = event.user

        // The "uk" build flavor asks for the UK account request.
        if (BuildConfig.FLAVOR == "uk") {
            println("uk user: $user")
            userAccountRequest =
                WageringApiClient.getUserAccountRequestFromUser(user,
                    true
                )
        } else {
            // Every flavor other than uk passes false.
            userAccountRequest =
                WageringApiClient.getUserAccountRequestFromUser(user,
                    false
                )
        }
        // Both the success and the error path dismiss the wait dialog before the subscribe
        // callbacks run.
        userAccountRequest?.let {
            WageringApiClient.getInstance().addUserAccount(userAccountRequest!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    WaitDialog.dismiss()
                }
                .doOnError {
                    WaitDialog.dismiss()
                }
                .subscribe({
                    // On success the activity advances to the confirmation screen.
                    activity.loadNextFragment(
                        SignupConfirmationFragment.newInstance()
                    )

                }, {
                    // Ask the user to continue as a returning user
                    chrimsUser = user
                    // This object is passed as the listener, so the OK button reaches
                    // onDialogConfirm.
                    customConfirmDialogWithOneBtn =
                        CustomConfirmDialogWithOkBtn(
                            activity,
                            R.layout.dialog_user_registration_failed,
                            R.id.okBtn,
                            this
                        )
                    customConfirmDialogWithOneBtn?.show()
                })
        }


    }

    /**
     * Finishes the current activity, then starts a fresh SignupActivity with the user serialized
     * to JSON under the returningUser extra.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCHRIMSUserReturning(event: CHRIMSUserReturningEvent) {
        this.activity.finish()

        // Reload this activity again
        val intent = Intent(this.activity, SignupActivity::class.java)
        // NEW_TASK is required because the start below uses the application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("returningUser", Gson().toJson(event.user))
        ContextCompat.startActivity(this.activity.applicationContext, intent, null)
    }

    /**
     * Posts the returning-user event for the user saved when account creation failed, which leads
     * to onCHRIMSUserReturning.
     */
    override fun onDialogConfirm() {
        EventBus.getDefault().post(CHRIMSUserReturningEvent((chrimsUser!!)))
    }

    override fun onDialogCancel() {
        TODO("Not yet implemented")
    }


}
