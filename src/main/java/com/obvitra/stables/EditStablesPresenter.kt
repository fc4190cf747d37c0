/*
 * Runs the stable editor's two server calls for one EditStablesDialogFragment. A submit goes
 * through StablesRepository as an RxJava single; a delete goes through a Retrofit callback. Each
 * call shows a wait dialog only once a request is sent and dismisses it on both outcomes. Results
 * go back to the fragment, and after success UpdateUsersStables is posted on the default EventBus,
 * by the submit path itself or by onStableDeleted after a delete.
 */
package com.obvitra.stables

import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.UpdateUsersStables
import com.obvitra.common.ActivityUtils
import com.obvitra.stables.api.StablesApiClient
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.UserController
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class EditStablesPresenter(private val editFragment: EditStablesDialogFragment) {
    /**
     * Does nothing when there is no stable, no logged-in user or no stable id.
     */
    fun submitStableForUser(stableObj: Stable?) {
        stableObj?.let {

            val u = UserController.getInstance().loggedInUser

            if (u != null) {
                stableObj.id?.let {
                    // The wait dialog is shown only when a request is sent, so that one of the
                    // handlers below dismisses it.
                    WaitDialog.show(editFragment.activity, "Submitting ...")
                    StablesRepository.getInstance()
                        .updateStableForUser(u, stableObj)
                        .doOnError {
                            WaitDialog.dismiss()
                        }.doAfterSuccess {
                            WaitDialog.dismiss()
                            editFragment.dismiss()
                            val eventBus = EventBus.getDefault()
                            eventBus.post(UpdateUsersStables())

                        }
                        .subscribe(
                            { _, error ->
                                if (error != null) {
                                    editFragment.showError("Unable to submit stable")
                                }
                            })
                }
            }
        }
    }

    fun deleteStable(stableId: Int?) {
        // A null stableId sends no request and shows no wait dialog.
        stableId?.let {
            WaitDialog.show(editFragment.activity, "Deleting ...")
            StablesApiClient.getInstance().deleteStable(stableId).enqueue(object:
                Callback<String> {
                // An error status is reported as a failed delete.
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (!response.isSuccessful) return onFailure(call, HttpException(response))
                    // On success the wait dialog is dismissed first; then the fragment closes
                    // itself and posts the refresh event.
                    WaitDialog.dismiss()
                    editFragment.onStableDeleted()
                    // The editor may have gone (closed, or its activity recreated) before the answer.
                    ActivityUtils.showMsg(editFragment.activity ?: return, "Stable was deleted")
                }

                // Handles network failures and, through onResponse, non-2xx statuses. The editor
                // stays open with the delete dialog still showing.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    WaitDialog.dismiss()
                    ActivityUtils.showError(editFragment.context, "Unable to delete stable")
                }

            })

        }
    }

}
