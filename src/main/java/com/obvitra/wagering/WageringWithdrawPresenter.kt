/*
 * Runs withdrawal requests for WageringWithdrawFragment and reports back through its
 * showSuccessDialog or through messages on its activity. Both withdraw paths first check the
 * fragment's amount against its availableFunds, then post ApiActivityStartedEvent and
 * ApiActivityFinishedEvent on EventBus around the network call. withdrawFunds sends a Transaction
 * as a reactive call on the io scheduler and stores the returned balance. withdrawUkFunds uses a
 * Retrofit Callback whose response has no body, so refreshAccountBalance fetches the balance
 * separately, stores it in UserController and redraws the fragment.
 */
package com.obvitra.wagering

import android.util.Log
import com.amplitude.api.Amplitude
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.common.AMPLITUDE_WAGERING_MADE_WITHDRAWAL
import com.obvitra.common.ActivityUtils
import com.obvitra.user.UserController
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.AmountUk
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Transaction
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class WageringWithdrawPresenter(
    val withdrawFragment: WageringWithdrawFragment
): WageringBasePresenter() {


    /**
     * A failed fetch is only logged, so the stored balance and the screen keep their old values.
     */
    fun refreshAccountBalance() {
        fetchAccountBalance()
            .subscribe({ balance ->
                UserController.instance.userWageringAccount?.also {
                    it.balance = balance
                }

                withdrawFragment.refreshUI()
            }, { e ->
                Log.e("WithdrawPresenter", "Unable to fetch account balance")

            })
    }

    fun validateWithdraw(): Boolean {
        val withdrawAmount = withdrawFragment.getWithdrawAmount() ?: 0.0

        // Example: with 40.00 available, 0.00 and 40.01 are rejected and 40.00 passes; a null
        // availableFunds counts as 0.0, so every amount fails.
        if (withdrawAmount == 0.0) {
            ActivityUtils.showMsg(withdrawFragment.activity!!, "Amount must be greater than zero")

            return false
        } else if (withdrawAmount > (withdrawFragment.availableFunds ?: 0.0)) {
            ActivityUtils.showMsg(withdrawFragment.activity!!, "Amount must be less than from total amount")
            return false
        }

        return true
    }

    fun withdrawFunds(bankAccount: BankAccount?) {
        // Without a bank account the request is dropped silently, with no message.
        if (bankAccount == null) {
            return
        }

        if (!validateWithdraw()) {
            return
        }


        // The amount is read from the fragment again and the fee comes from its processingFee.
        val transaction = Transaction(
            accountFundingVehiclesGuid = bankAccount.guid,
            transactionAmount = withdrawFragment.getWithdrawAmount(),
            serviceFee = withdrawFragment.processingFee
        )

        EventBus.getDefault().post(ApiActivityStartedEvent("WageringWithdraw: started"))
        // The finished event is posted on both error and success so the activity indicator always
        // ends; results are observed on the main thread because they touch the fragment's views.
        WageringApiClient
            .getInstance()
            .makeWithdrawal(transaction)
            .doOnError { ex ->
                EventBus.getDefault().post(ApiActivityFinishedEvent("WageringWithdraw: ended"))
            }
            .doOnSuccess { balance ->
                EventBus.getDefault().post(ApiActivityFinishedEvent("WageringWithdraw: ended"))
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                // success, show updated balance
                Log.i("WithdrawAmount", "Withdraw Accepted: " + result)
                // The withdrawal response is the new balance, which replaces the stored one.
                UserController.instance.userWageringAccount?.also {
                    it.balance = result
                }

                withdrawFragment.showSuccessDialog()

         ////// amplitude start
                 val eventProperties = JSONObject()
                 // Logs the amount that was sent in the transaction.
                 eventProperties.put("AmountWithdrawn", transaction.transactionAmount)
                 Amplitude.getInstance().logEvent(AMPLITUDE_WAGERING_MADE_WITHDRAWAL, eventProperties)
         ///// amplitude end


            }, { e ->
                if (e is HttpException) {
                    // Errors are shown only while the fragment still has an activity; otherwise
                    // the handler returns without a message.
                    WageringApiClient.showErrorMessages(withdrawFragment.activity ?: return@subscribe, e)
                } else {
                    ActivityUtils.showMsg(withdrawFragment.activity ?: return@subscribe, "Unable to process withdrawal.")
                }

            })

    }

    fun withdrawUkFunds(bankAccount: BankAccount?, amountUk: AmountUk) {


        // Validation reads the amount field through the fragment, not the amountUk passed in.
        if (!validateWithdraw()) {
            return
        }

        EventBus.getDefault().post(ApiActivityStartedEvent("WageringWithdrawUk: started"))
        WageringApiClient
            .getInstance()
            .withdrawalUk(amountUk)
            .enqueue(object : Callback<Void> {
                // Retrofit runs these callbacks on Android's main thread, so the dialog and
                // messages can be shown directly.
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    EventBus.getDefault().post(ApiActivityFinishedEvent("WageringWithdrawUk: ended"))
                    // A Void body carries no balance, so it is fetched again in a separate call.
                    if (response.isSuccessful) {
                        // Handle successful response

                        refreshAccountBalance()

                        withdrawFragment.showSuccessDialog()

                    } else {
                        System.out.println("Request failed with code: " + response.code());
                        // response.message() is the HTTP reason phrase; it is skipped if the
                        // fragment has no activity.
                        ActivityUtils.showMsg(withdrawFragment.activity ?: return, response.message())
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // A network failure ends the indicator and tells the user the withdrawal did
                    // not go through.
                    EventBus.getDefault().post(ApiActivityFinishedEvent("WageringWithdrawUk: ended"))
                    // Handle failure
                    System.out.println("Error: " + t.message);
                    ActivityUtils.showMsg(withdrawFragment.activity ?: return, "Unable to process withdrawal.")
                }
            })
    }


}
