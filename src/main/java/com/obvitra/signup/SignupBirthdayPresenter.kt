/*
 * Validates the birthday step. When a date is entered, it asks the users API whether that birthday
 * is acceptable for the signing-up user's zip code. The request runs on the io scheduler and its
 * reply is handled on the main thread.
 */
package com.obvitra.signup

import com.obvitra.api.ApiUtils
import com.obvitra.api.ErrorUtils
import com.obvitra.user.api.UsersApiClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SignupBirthdayPresenter(var signupBirthdayFragment: SignupBirthdayFragment) : SignupBasePresenter() {

    /**
     * Returns true once a request has started, not once it succeeds; the real outcome arrives
     * later in the callbacks. With no date it shows an error and returns false.
     */
    override fun validateInput(): Boolean {

        val birthDate = signupBirthdayFragment.getInputValue()

        if (birthDate != null) {
            val signupActivity = signupBirthdayFragment.activity as SignupActivity
            val signingUpUser = signupActivity.presenter.user

            UsersApiClient.getInstance().validateBirthday(
                    signingUpUser.location.zipCode!!,
                    ApiUtils.formatDateForParam(birthDate)!!
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { result ->
                                signupBirthdayFragment.setNextBtnEnabled(true)

                                // On success the birthday is stored on the shared user, and the
                                // information step is pushed onto the back stack.
                                val signupBirthdayActivity = signupBirthdayFragment.activity as SignupActivity
                                signupBirthdayActivity.presenter.setUserBirthday(birthDate)
                                signupBirthdayActivity.loadNextFragment(SignupInformationFragment.newInstance())
                            },
                            { error ->
                                val httpError = ErrorUtils.parseApiError(error)
                                // On failure the birthday is still stored, and the server's detail
                                // message or a fallback text is shown. Next stays disabled until a
                                // new date is picked.
                                val signupBirthdayActivity = signupBirthdayFragment.activity as SignupActivity
                                signupBirthdayActivity.presenter.setUserBirthday(birthDate)
                                signupBirthdayFragment.showError(httpError?.detail ?: "Unable to validate birthday")
                                signupBirthdayFragment.setNextBtnEnabled(false)
                            })

            return true
        } else {
            signupBirthdayFragment.showError("Must enter a value for age")
            return false
        }
    }
}
