/*
 * Finishes signup for a returning user in two chained remote steps. addWageringAccount builds a
 * wagering account request from the user held by the hosting SignupActivity's presenter and sends
 * it; only after it succeeds does updateUserAccount PATCH the profile fields from the user
 * argument. A successful update loads the confirmation fragment and logs a registration event. A
 * failed account creation instead disables submit and shows a one-button failure dialog whose
 * listener is this presenter. The user saved by showErrorAlert is what onDialogConfirm later
 * posts, so confirm only works after showErrorAlert has run.
 */
package com.obvitra.signup

import android.app.Activity
import android.util.Log
import com.google.gson.JsonObject
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.BuildConfig
import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.common.components.CustomConfirmDialogWithOkBtn
import com.obvitra.common.components.DialogResponseListener
import com.obvitra.common.fragments.AppsFlyerEvent
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.User
import com.obvitra.user.events.CHRIMSUserReturningEvent
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.UserAccountRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import org.greenrobot.eventbus.EventBus

/**
 * The fragment's activity is cast to SignupActivity both when reading the in-memory user and when
 * loading the next fragment, so the fragment must be hosted by that activity and still attached
 * when the network results arrive.
 */
class SignupReviewUserInfoPresenter(var signupReviewUserInfoFragment: SignupReviewUserInfoFragment) :
    SignupBasePresenter(), DialogResponseListener {

    /**
     * Holds the request built by the latest addWageringAccount call and is replaced on every call;
     * while it is null no account request is sent.
     */
    private var wageringAccountRequest: UserAccountRequest? = null
    /**
     * User passed to showErrorAlert, kept so that onDialogConfirm can post it once the failure
     * dialog is confirmed; it stays null until an account creation fails.
     */
    private var chrimsUser: User? = null
    /**
     * Assigned only in showErrorAlert, which builds a new dialog on each failure.
     */
    private lateinit var customConfirmDialogWithOneBtn: CustomConfirmDialogWithOkBtn

    /**
     * Sends the profile fields as a JSON body and reports the outcome through callback on the main
     * thread: true on success, false on any error. After a false, the error text is also shown on
     * the fragment's view when there is one.
     */
    fun updateUserAccount(updatedUser: User, callback: (Boolean) -> Unit) {
        // A null birth date gives a null birthdate, which addProperty still writes as a JSON null;
        // a date of 5 March 1990 becomes "1990-03-05".
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val birthdate = updatedUser.birthDate?.let { dateFormat.format(it) }

        println("birthdatee: ${birthdate}")
        println("updatedUser birthdatee: ${updatedUser.birthDate}")

        val jsonUserObj = JsonObject()
        jsonUserObj.addProperty("first_name", updatedUser.firstName)
        jsonUserObj.addProperty("last_name", updatedUser.lastName)
        jsonUserObj.addProperty("email", updatedUser.email)
        jsonUserObj.addProperty("birthdate", birthdate)
        // A missing location gives a null zip_code, which is sent as a JSON null like the other
        // null fields.
        jsonUserObj.addProperty("zip_code", updatedUser.location?.zipCode)
        jsonUserObj.addProperty("country", updatedUser.country)

        // deposit_limit is sent only in the "uk" build flavor.
        if (BuildConfig.FLAVOR == "uk") {
            jsonUserObj.addProperty("deposit_limit", updatedUser.profile?.deposit_limit)
        }

        // 119 goes in the X-Application-Version header; PATCH me/ updates the logged-in user.
        val appVersion = 119

        // The request runs on the io scheduler and both handlers run on the main thread, so they
        // may touch the fragment's view.
        UsersApiClient.getInstance().updateUser(
            "Android",
            appVersion,
            jsonUserObj
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback(true)
            },
                { error ->
                    callback(false)
                    // The callback has already run with false before this log and message, so the
                    // caller's failure handling comes first; a null message shows nothing.
                    Log.i("UserAccountUpdate", "Error: ${error.localizedMessage}")
                    error.localizedMessage?.let {
                        ActivityUtils.showMsg(
                            signupReviewUserInfoFragment.view,
                            it
                        )
                    }
                }
            )
    }

    /**
     * The in-memory user from SignupActivity's presenter feeds the wagering request and the
     * analytics ids, while the user argument is what updateUserAccount sends and what the failure
     * alert keeps.
     */
    fun addWageringAccount(activity: Activity, user: User) {
        // get wagering user from memory
        val ctAppWageringUser = (signupReviewUserInfoFragment.activity as SignupActivity).presenter.user

        // The "uk" build flavor asks for the UK account request.
        if (BuildConfig.FLAVOR == "uk") {
            println("--curUser--: ${ctAppWageringUser}")
            wageringAccountRequest =
                WageringApiClient.getUserAccountRequestFromUser(ctAppWageringUser, true)
        } else {
            wageringAccountRequest =
                WageringApiClient.getUserAccountRequestFromUser(ctAppWageringUser, false)
        }

        // doOnSuccess and doOnError run before the subscriber, so the wait dialog is already gone
        // when the profile update or the failure alert starts.
        WaitDialog.show(signupReviewUserInfoFragment.activity as Activity, "Updating User")
        // Only an error from account creation reaches showErrorAlert; a failed profile update
        // reports through updateUserAccount's own message and stays on this screen.
        wageringAccountRequest?.let {
            // create wagering account
            WageringApiClient.getInstance().addUserAccount(it)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    // dismiss dialog
                    WaitDialog.dismiss()
                }
                .doOnError {
                    // dismiss dialog
                    WaitDialog.dismiss()
                }.subscribe(
                    { wageringAccount ->
                        updateUserAccount(user) { success ->
                            if (success) {
                                // move to signup confirmation fragment
                                (signupReviewUserInfoFragment.activity as SignupActivity).loadNextFragment(
                                    SignupConfirmationFragment.newInstance()
                                )
                                // Registration is logged only when both the account creation and
                                // the profile update succeed; a null user id is passed on as null.
                                val eventObj = AppsFlyerEvent(signupReviewUserInfoFragment.activity?.applicationContext)
                                eventObj.registrationCompletedReturningUser(
                                    ctAppWageringUser.auth0Id,
                                    ctAppWageringUser.id?.toString()
                                )
                            }
                        }
                    },
                    { error ->
                        // show error alert
                         showErrorAlert(activity, user)
                    }
                )
        }
    }

    /**
     * Runs when the failure dialog's OK button is pressed. showErrorAlert set chrimsUser just
     * before showing that dialog, so it is non-null here, and the event hands that user to
     * subscribers on the default bus.
     */
    override fun onDialogConfirm() {
        val eventBus = EventBus.getDefault()
        eventBus.post(CHRIMSUserReturningEvent(chrimsUser!!))
    }

    override fun onDialogCancel() {
        TODO("Not yet implemented")
    }

    /**
     * Called only from addWageringAccount's error handler. The activity must be a SignupActivity
     * because it is cast before the dialog is built, and the dialog reports OK back through
     * onDialogConfirm.
     */
    private fun showErrorAlert(
        activity: Activity,
        chrimsUser: User
    ) {
        // don't let user press submit more than once
        signupReviewUserInfoFragment.isSubmitEnabled(false)

        // save user so we can retrieve the id after the user accepts the dialog
        this.chrimsUser = chrimsUser

        // display alert
        customConfirmDialogWithOneBtn = CustomConfirmDialogWithOkBtn(
            activity as SignupActivity,
            R.layout.dialog_user_registration_failed,
            R.id.okBtn,
            this
        ).apply {
            show()
        }
    }
}
