/*
 * Runs wagering API requests and sends their results to two optional fragments, the hosting
 * WageringActivity and the shared user account, each followed by a UI refresh. fetchActivities and
 * fetchGameCredit(page) build their own request chains: a started event goes to EventBus first,
 * and a finished event follows on either success or error, so any listener sees matched pairs. The
 * other methods subscribe to fetch helpers and add no events. Every failure is only logged. Either
 * fragment may be null, so each path touches only the one it needs.
 */
package com.obvitra.wagering

import android.util.Log
import com.obvitra.WageringMainUIUUtils
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.credit.CreditFragment
import com.obvitra.user.UserController
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.funding.BankAccount
import com.obvitra.wagering.data.models.funding.Card
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class WageringMainPresenter(val mainFragment: WageringMainFragment?,val creditFragment: CreditFragment?) :
    WageringBasePresenter() {

    fun fetchActivities() {
        EventBus.getDefault().post(ApiActivityStartedEvent("FetchActivities: started"))

        // subscribeOn puts the request on the IO scheduler, and observeOn delivers results on the
        // main thread, where the fragment and its views can be changed.
        val fetchActivitiesObservable = WageringApiClient.getInstance().getAccountActivity()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("FetchActivities: finished")) }
            .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("FetchActivities: finished")) }

        fetchActivitiesObservable.subscribe({ result ->
            Log.i("WageringMain", "Got activity " + result)
            // The list is stored before updateActivity runs, so that call sees this result.
            mainFragment?.activityList = result
            mainFragment?.updateActivity()
        }, { throwable ->
                Log.i("WageringMainnn", "Got error: " + throwable)
            })
    }

    fun refreshAccountBalance()
    {
        // If the user's account is null, the balance write is skipped but the refresh still runs;
        // the refresh happens only while the fragment still has a view.
        fetchAccountBalance().subscribe({ result ->
            Log.i("WageringActivity", "Got account balance " + result)
            UserController.instance.userWageringAccount?.balance = result
            mainFragment?.view?.let { view -> mainFragment.refreshUI(view) }

        }, { throwable ->
            Log.i("WageringActivity", "Got error: " + throwable)
        })
    }
    fun refreshGameCredit()
    {
        fetchGameCredit().subscribe({ result ->
            Log.i("WageringActivity", "Got game credit " + result)
            // A null result writes a null total instead of throwing.
            UserController.instance.userWageringAccount?.gameCreditsTotal = result?.gameCreditsTotal
            creditFragment?.refreshUI()

        }, { throwable ->
            Log.i("WageringActivity", "Got error: " + throwable)
        })
    }

    fun fetchCards()
    {
        // If the fragment has no activity, return@subscribe drops the cards and skips the refresh.
        fetchCardsRequest().subscribe({ result ->
            Log.i("FetchCards", "Got cards: " + result)
            ((mainFragment?.activity ?: return@subscribe) as WageringActivity).cards = result as ArrayList<Card>
            mainFragment?.view?.let { view ->
                WageringMainUIUUtils.refreshAccountUI(mainFragment?.activity as WageringActivity, view)
            }
        }, { throwable ->
            Log.i("FetchCards", "Error fetching cards: $throwable")

        })
    }
    fun fetchBankAccounts()
    {
        // Same flow as fetchCards: bank accounts go onto the activity, then the account UI is
        // redrawn while a view exists.
        fetchBankAccountsRequest().subscribe({ result ->
            Log.i("FetchBankAccounts", "Got bank accounts: " + result)
            ((mainFragment?.activity ?: return@subscribe) as WageringActivity).bankAccounts = result as ArrayList<BankAccount>
            mainFragment?.view?.let { view ->
                WageringMainUIUUtils.refreshAccountUI(mainFragment?.activity as WageringActivity, view)
            }
        }, { throwable ->
            Log.i("FetchBankAccounts", "Error fetching bank accounts: $throwable")

        })
    }

    /**
     * This overload takes a page number; the no-argument fetchGameCredit used by refreshGameCredit
     * is a different call.
     */
    fun fetchGameCredit(page: Int){
        EventBus.getDefault().post(ApiActivityStartedEvent("FetchGameCredit: started"))
        // Asks for the caller's page, two credits a page.
        val fetchGameCreditObservable = WageringApiClient.getInstance().getUserGameCredit(page,2)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("FetchGameCredit: finished")) }
            .doOnSuccess { EventBus.getDefault().post(ApiActivityFinishedEvent("FetchGameCredit: finished")) }


fetchGameCreditObservable.subscribe({ result ->
    Log.i("WageringMain", "Got activity " + result)
    // A missing totalRecords is passed as 0.
    creditFragment?.updateActivity(result.data,result.totalRecords?:0 )
}, { throwable ->
    Log.i("WageringMainnn", "Got error: " + throwable)
})
}
}
