package com.obvitra.stables

import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.MainActivity
import com.obvitra.UpdateUsersStables
import com.obvitra.common.ActivityUtils
import com.obvitra.stables.api.StablesApiClient
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.UserController
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter that saves or deletes a stable and closes the edit dialog.
 */
class EditStablesPresenter(private val editFragment: EditStablesDialogFragment) {
    fun submitStableForUser(stableObj: Stable?) {
        stableObj?.let {

            // The wait dialog is shown before the user and id checks, so with no logged-in user or
            // a null id it is never dismissed.
            WaitDialog.show(editFragment.activity, "Submitting ...")

            val u = UserController.getInstance().loggedInUser

            if (u != null) {
                stableObj.id?.let {
                    StablesRepository.getInstance()
                        .updateStableForUser(u, stableObj)
                        .doOnError {
                            // Dismissing in doOnError and doAfterSuccess means the dialog closes
                            // on both outcomes.
                            WaitDialog.dismiss()
                        }.doAfterSuccess {
                            WaitDialog.dismiss()
                            editFragment.dismiss()
                            val eventBus = EventBus.getDefault()
                            // Lets other screens reload the user's stables after a save.
                            eventBus.post(UpdateUsersStables())

                        }
                        .subscribe(
                            { _, error ->
                                if (error != null) {
                                    // The success case is handled in doAfterSuccess, so the
                                    // subscriber only handles errors.
                                    editFragment.showError("Unable to submit stable")
                                }
                            })
                }
            }
        }
    }

    fun deleteStable(stableId: Int?) {
        // A null stableId leaves the wait dialog showing, because no request is sent.
        WaitDialog.show(editFragment.activity, "Deleting ...")
        stableId?.let {
            StablesApiClient.getInstance().deleteStable(stableId).enqueue(object:
                Callback<String> {
                // Any HTTP response, including an error status, is treated here as a successful
                // delete.
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    WaitDialog.dismiss()
                    editFragment.onStableDeleted()
                    ActivityUtils.showMsg(editFragment.activity as MainActivity, "Stable was deleted")
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    WaitDialog.dismiss()
                    ActivityUtils.showError(editFragment.context, "Unable to delete stable")
                }

            })

        }
    }

}
