/*
 * Backs the promo-code step. validateInput rejects a blank entry through the fragment's error
 * display, and checkPromoCode verifies a returning user's code with the wagering API. The request
 * runs on an IO thread and its result is delivered on the main thread. A wait dialog covers the
 * request and is dismissed before either result handler runs. A verified code is stored on the
 * signup activity's presenter before moving on to the review step.
 */
package com.obvitra.signup

import android.app.Activity
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.api.ErrorUtils
import com.obvitra.api.models.APIError
import com.obvitra.common.ActivityUtils
import com.obvitra.promocode.models.PromoCodeResponse
import com.obvitra.wagering.api.WageringApiClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SignupPromoCodePresenter(var signupPromoCodeFragment: SignupPromoCodeFragment) : SignupBasePresenter() {
    fun checkPromoCode(activity: Activity, promoCode: String?) {
        // A null code does nothing: no dialog, no request and no navigation.
        if (promoCode != null) {
            WaitDialog.show(signupPromoCodeFragment.activity as Activity, "Checking Promo")
            WageringApiClient.getInstance().checkPromoCode(promoCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { WaitDialog.dismiss() }
                .doOnError { _ -> WaitDialog.dismiss() }
                .subscribe(
                    { data: PromoCodeResponse? ->
                        (activity as SignupActivity).presenter.setPromoCode(promoCode)
                        activity.loadNextFragment(SignupReviewUserInfoFragment.newInstance())
                    },
                    { e ->
                        val error: APIError? = ErrorUtils.parseApiErrorString(e)
                        // A 400 keeps the user on this step and shows the server's detail text.
                        // Any other failure, including a null APIError, moves to review without
                        // storing the code.
                        if (error?.statusCode == 400) {
                            ActivityUtils.showMsg(signupPromoCodeFragment.activity as Activity, "${error.detail} Please try again or contact support.")
                        } else {
                            (signupPromoCodeFragment.activity as SignupActivity).loadNextFragment(
                                SignupReviewUserInfoFragment.newInstance()
                            )
                        }
                    }
                )
        }
    }

    override fun validateInput(): Boolean {
        val promoCode: String = signupPromoCodeFragment.getInputValue()
        val errorMessages: MutableList<String> = ArrayList()

        if (promoCode.isBlank()) {
            errorMessages.add("Promo code is required. If you have none, please skip")
        }

        if (errorMessages.size > 0) {
            signupPromoCodeFragment.showError(errorMessages.joinToString("\n"))
            return false
        }

        return true
    }
}
