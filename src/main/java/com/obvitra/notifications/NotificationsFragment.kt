/*
 * Shows the user's notifications in a dialog with a swipe-to-delete list, pull-to-refresh, an edit
 * toggle and a close button. The list arrives through the callback of MainActivity's
 * presenter.fetchUserNotifications, which builds the adapter and registers this fragment as its
 * dismiss, click and empty-data listener. A dismissal goes out through NotificationsPresenter, and
 * the list is changed in onDismissedNotification, which edits the shared list in UserController
 * and redraws. A click logs an Amplitude event and, for stable, runner or leaderboard actions,
 * opens the matching screen on the activity. The EventBus subscriber is registered only between
 * onResume and onPause.
 */
package com.obvitra.notifications

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amplitude.api.Amplitude
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.common.AMPLITUDE_NOTIFICATION_DELETED
import com.obvitra.common.AMPLITUDE_NOTIFICATION_READ
import com.obvitra.common.ActivityUtils
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.notifications.components.EmptyDatasetListener
import com.obvitra.notifications.components.NotificationClickedListener
import com.obvitra.notifications.components.NotificationDismissListener
import com.obvitra.notifications.components.NotificationsListAdapter
import com.obvitra.notifications.components.SwipeToDeleteCallBack
import com.obvitra.notifications.data.models.Notification
import com.obvitra.notifications.subscribers.NotificationsSubscriber
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.EditStablesDialogFragment
import com.obvitra.stables.HorseDetailsFragment
import com.obvitra.stables.LeaderboardDialogFragment
import com.obvitra.stables.StablesFragment
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.UserController
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class NotificationsFragment : DialogFragment(), NotificationDismissListener, NotificationClickedListener, EmptyDatasetListener {


    /**
     * The presenter and the subscriber are both built with this fragment when the instance is
     * constructed, before any view exists.
     */
    private val presenter = NotificationsPresenter(this)
    private val notificationsSubscriber = NotificationsSubscriber(this)
    /**
     * This is null until the first fetch callback runs refreshUI, so any adapter call made through
     * ?. before then does nothing.
     */
    private var notificationsListAdapter: NotificationsListAdapter? = null
    /**
     * The edit button flips this flag and copies it into the adapter's editMode on each press;
     * every new instance starts with it false.
     */
    private var isInEditMode = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = this.dialog?.window
        val windowAttributes = window?.attributes
        // Edits the window attributes in place to set the dialog's animation style, and does
        // nothing if the dialog or its window is null.
        windowAttributes?.windowAnimations = R.style.SD_DialogAnimation
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to be called before the dialog is created, and onCreate runs ahead of
        // onCreateDialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SD_WebDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before content is set on the window, so it is
        // requested right after the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is returned at once, and the list, listeners and buttons are set up only when
        // the fetch calls back. The callback first replaces the adapter through refreshUI and then
        // wires listeners into that new adapter. The callback also reads context with !!, so the
        // fragment must still be attached when it runs.
        val view = inflater.inflate(R.layout.fragment_notifications, null)
        (activity as MainActivity).presenter.fetchUserNotifications(true,
            callback = { listNotification ->
                refreshUI(listNotification)
                notificationsListAdapter?.notificationDismissListener = this
                notificationsListAdapter?.notificationClickedListener = this
                notificationsListAdapter?.emptyDatasetListener = this

                // Layout manager for the notifications list
                val mLayoutManager = LinearLayoutManager(context)

                // Attached ItemTouchHelper with Adapter
                val itemTouchHelper = ItemTouchHelper(SwipeToDeleteCallBack(context!!, notificationsListAdapter!!))
                itemTouchHelper.attachToRecyclerView(view.findViewById<RecyclerView>(R.id.notif_list))

                view.findViewById<RecyclerView>(R.id.notif_list)?.apply {
                    // The RecyclerView gets a fixed size, a vertical linear layout and the adapter
                    // just built, and the swipe-to-delete helper was attached to this same view
                    // above.
                    setHasFixedSize(true)
                    layoutManager = mLayoutManager
                    adapter = notificationsListAdapter
                }

                view.findViewById<Button>(R.id.edit_btn)?.apply {
                    setOnClickListener {
                        // Each press inverts the mode, so two presses return to normal, and the
                        // adapter learns the new value right away.
                        this@NotificationsFragment.isInEditMode = !this@NotificationsFragment.isInEditMode
                        notificationsListAdapter?.editMode = this@NotificationsFragment.isInEditMode
                    }
                }

                view.findViewById<Button>(R.id.notificationCloseButton)?.apply {
                    // Closing only dismisses the dialog and leaves the shared notifications list
                    // unchanged.
                    setOnClickListener { dismiss() }
                }

                view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.setOnRefreshListener(SwipeRefreshListener())
                view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light)
            }
        )

        return view
    }


    /**
     * This only replaces the field; the RecyclerView receives the adapter from the setup in
     * onCreateView, which calls this first.
     */
    fun refreshUI(listNotification: ArrayList<Notification>) {
        notificationsListAdapter = NotificationsListAdapter(listNotification)
    }


    override
    fun onResume() {
        super.onResume()
        // Registration lasts only while the fragment is resumed, and pairing it with the
        // unregister call in onPause prevents the double registration that EventBus rejects with
        // an exception.
        EventBus.getDefault().register(notificationsSubscriber)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(notificationsSubscriber)
    }

    override fun onDismissNotification(notification: Notification) {
        // This only forwards to the presenter; the list itself is changed in
        // onDismissedNotification, not here.
        presenter.dismissNotification(notification)
    }

    override fun onDismissedNotification(notification: Notification) {
        // The shared list in UserController is edited, then the adapter is pointed at it again and
        // fully redrawn. If that list is null, nothing is removed, but the deletion event below is
        // still logged.
        UserController.instance.userNotifications?.let {
            it.remove(notification)
            notificationsListAdapter?.notifications = it
            notificationsListAdapter?.notifyDataSetChanged()
        }
        // Amplitude receives the notification id under NotificationId, the same key the read event
        // uses.
        val eventProperties = JSONObject()
        eventProperties.put("NotificationId", notification.id)
        Amplitude.getInstance().logEvent(AMPLITUDE_NOTIFICATION_DELETED, eventProperties)
    }


    /**
     * Pull-to-refresh fetches again with false as the first argument, unlike the initial load, and
     * hands the result to the list on screen.
     */
    inner class SwipeRefreshListener : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            (activity as MainActivity).presenter.fetchUserNotifications(false, {
                // The new list goes straight into the adapter; within this fragment, only
                // refreshNotificationsList turns the refresh spinner off.
                notificationsListAdapter?.notifications = it
            })
        }
    }

    override fun onNotficationClicked(notification: Notification) {
        val eventProperties = JSONObject()
        eventProperties.put("NotificationId", notification.id)
        // This is logged for every click, before the action is examined, so clicks that open
        // nothing are still recorded as read.
        Amplitude.getInstance().logEvent(AMPLITUDE_NOTIFICATION_READ, eventProperties)

        // Taken now: the stable fetches below may answer after this dialog is dismissed and detached.
        val mainActivity = activity as MainActivity
        if (notification.action != Notification.NotificationActions.NONE || notification.action != Notification.NotificationActions.UNKNWON) {
            when (notification.action) {
                Notification.NotificationActions.STABLE -> {

                    notification.stableId?.let {
                        // A null or zero stableId skips the fetch, but the dismiss below still
                        // closes the dialog.
                        if (it != 0)
                            presenter.fetchUserStable(it, {
                                showStable(it, mainActivity)
                            })
                    }
                    // Closing happens right away, without waiting for the stable fetch, so
                    // showStable runs after this dialog is gone, with the activity taken above.
                    dismiss()
                }
                Notification.NotificationActions.RUNNER -> {

                    // The runner screen opens and the dialog closes only when runnerId is present
                    // and nonzero; otherwise the dialog stays open.
                    notification.runnerId?.let {
                        if (it != 0) {
                            FullscreenFragment.show(activity as MainActivity, HorseDetailsFragment.newInstance(Runner(it), null, null, null, reloadRunner = true), null)
                            dismiss()
                        }
                    }
                }
                // This follows the same path as STABLE but ends in showLeaderboard instead of
                // showStable.
                Notification.NotificationActions.LEADERBOARD -> {
                    notification.stableId?.let {
                        if (it != 0)
                            presenter.fetchUserStable(it, {
                                showLeaderboard(it, mainActivity)
                            })
                    }
                    dismiss()
                }
                else -> {
                    // Any action other than the three above ends here, with an error shown and the
                    // dialog left open.
                    ActivityUtils.showError(context, "Notification has no action")
                }
            }
        }
    }

    fun showStable(stable: Stable, mainActivity: MainActivity) {
        // Disqualification is checked first, so a disqualified stable gets the message even when
        // it is complete. Otherwise, a complete stable opens StablesFragment and an incomplete one
        // opens EditStablesDialogFragment.
        if (stable.isDisqualified()) {
            mainActivity.showMsg(mainActivity.resources.getString(R.string.invalid_stable_msg))
        } else if (stable.isComplete()) {
            FullscreenFragment.show(mainActivity, StablesFragment.newInstance(stable), null)
        } else {
            FullscreenFragment.show(mainActivity, EditStablesDialogFragment.newInstance(stable), null)
        }

    }

    /**
     * There is no completeness check here: any stable that is not disqualified opens the
     * leaderboard.
     */
    fun showLeaderboard(stable: Stable, mainActivity: MainActivity) {
        if (stable.isDisqualified()) {
            mainActivity.showMsg(mainActivity.resources.getString(R.string.invalid_stable_msg))
        } else {
            FullscreenFragment.show(mainActivity, LeaderboardDialogFragment.newInstance(stable), null)
        }
    }

    fun showMsg(msg: String) {
        // This uses the fragment's own context, unlike showStable, which shows its message through
        // the activity passed in.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    fun refreshNotificationsList() {
        // This reads the shared UserController list rather than a fetch result, and if that list
        // is null the spinner keeps running. requireView throws IllegalStateException when the
        // fragment has no view, so this must be called while the view exists.
        UserController.instance.userNotifications?.let { userNotifications ->
            notificationsListAdapter?.notifications = userNotifications
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = false
        }
    }

    override fun hideEmptyDataView() {
        // Reached through EmptyDatasetListener; because of view?, this does nothing once the view
        // is gone.
        view?.findViewById<RelativeLayout>(R.id.no_data_container)?.visibility = View.GONE
    }

    override fun showEmptyDataView() {
        view?.findViewById<RelativeLayout>(R.id.no_data_container)?.visibility = View.VISIBLE
    }


    companion object {
        fun newInstance(): NotificationsFragment {
            // Takes no arguments; all list state is built later, when the view is created.
            return NotificationsFragment()
        }
    }
}
