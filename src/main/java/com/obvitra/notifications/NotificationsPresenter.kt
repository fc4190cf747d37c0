/*
 * Handles the server work for a NotificationsFragment: dismissing a notification through the
 * notifications API and loading a stable through StablesRepository. Results and errors go back to
 * the fragment. A successful dismissal also posts UserNotificationsUpdated on the default EventBus
 * so other subscribers can refresh.
 */
package com.obvitra.notifications

import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.notifications.api.NotificationsApiClient
import com.obvitra.notifications.data.models.Notification
import com.obvitra.notifications.events.UserNotificationsUpdated
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.data.models.Stable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsPresenter(private val notificationsFragment : NotificationsFragment) {

    fun dismissNotification(notification : Notification) {
        // A notification without an explicit dismissable flag counts as dismissable
        if ((notification.isDismissable ?: true) && notification.id != null) {
            // The null check above is what lets id be cast to Int here.
            val call = NotificationsApiClient.getInstance()
                .dismissUserNotification(notification.id as Int)
            call.enqueue(object : Callback<String?> {
                // Retrofit calls onResponse for any HTTP reply, including error status codes, so
                // the fragment drops the item whenever the server answered; only network errors or
                // unreadable responses reach onFailure.
                override fun onResponse(call: Call<String?>, response: Response<String?>) {
                    notificationsFragment.onDismissedNotification(notification)

                    EventBus.getDefault().post(UserNotificationsUpdated())
                }

                override fun onFailure(call: Call<String?>, t: Throwable) {
                    notificationsFragment.showMsg("Unable to dismiss notification")
                }
            })
        }
    }

    /**
     * The repository result is delivered on the main thread. A null stable calls neither the
     * callback nor the error path. Any error shows stable_api_error only while the fragment is
     * attached to an activity.
     */
    fun fetchUserStable(stableId: Int, callback: (stable: Stable) -> Unit) {
        StablesRepository.getInstance().getStableById(stableId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { userStable: Stable? ->
                    if (userStable != null) {
                        callback(userStable)
                        return@subscribe
                    }
                },
                { _ ->
                    notificationsFragment.activity?.resources?.getString(R.string.stable_api_error)?.let { msg -> ActivityUtils.showError(notificationsFragment.context, msg) }
                })
    }
}
