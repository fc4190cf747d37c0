/*
 * Runs the stables screen's network work for StablesFragment. fetchStable loads one stable through
 * StablesRepository and hands it to the fragment on the main thread. deleteStable calls the API
 * asynchronously and reports the outcome through the fragment.
 */
package com.obvitra.stables

import com.obvitra.MainActivity
import com.obvitra.UpdateUsersStables
import com.obvitra.common.ActivityUtils
import com.obvitra.stables.api.StablesApiClient
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.data.models.Stable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class StablesPresenter(private val stablesFragment: StablesFragment) {

    fun fetchStable(stable: Stable?, force: Boolean): Disposable {
        val instance = StablesRepository.getInstance()
        // With force, the repository is told to refresh via forceUpdate before the lookup. A null
        // stable passes a null id to getStableById. The caller holds the returned Disposable and
        // should dispose it so results stop reaching a fragment that has gone.
        val stablesRepo = if (force) instance.forceUpdate() else instance
        return stablesRepo.getStableById(stable?.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { stable: Stable? -> stablesFragment.updateStable(stable) }
    }

    fun deleteStable(stableId: Int) {
        StablesApiClient.getInstance().deleteStable(stableId).enqueue(object : Callback<String?> {
            override fun onResponse(
                call: Call<String?>,
                response: Response<String?>
            ) {
                // An error status leaves the stable and the dialog as they are. On success the dialog
                // is closed, a message is shown, and UpdateUsersStables is posted so listeners
                // reload their stable lists.
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                stablesFragment.dismiss()
                ActivityUtils.showMsg(stablesFragment.activity as MainActivity, "Stable was deleted")
                EventBus.getDefault().post(UpdateUsersStables())
            }

            override fun onFailure(
                call: Call<String?>,
                t: Throwable
            ) {
                // Reached for network errors and, via onResponse, for error statuses. Either way,
                // only an error message is shown.
                ActivityUtils.showError(stablesFragment.context, "Unable to delete stable")
            }
        })
    }
}
