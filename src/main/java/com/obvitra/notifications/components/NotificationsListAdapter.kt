/*
 * Feeds a RecyclerView with notification rows, sorted so the shortest time since creation comes
 * first. Each bind fills in the title, the message, a date with a relative age and a type icon. It
 * then picks the row's trailing control: in edit mode, dismissable rows show a delete button;
 * otherwise, rows with a real action show the action icon and become clickable. Dismiss requests
 * from the delete button or SwipeToDeleteCallBack only go out through notificationDismissListener,
 * and the list changes only when a new one is assigned. getItemCount also reports empty or
 * non-empty state to emptyDatasetListener.
 */
package com.obvitra.notifications.components

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.notifications.data.models.Notification
import com.obvitra.notifications.data.models.Notification.NotificationTypes
import com.obvitra.notifications.data.models.Notification.NotificationTypes.*
import java.text.SimpleDateFormat
import java.util.Date
import org.joda.time.Interval
import org.joda.time.Period
import org.joda.time.PeriodType

class NotificationsListAdapter(
    _notifications : ArrayList<Notification>) :
    RecyclerView.Adapter<NotificationsListAdapter.NotificationViewHolder>() {

    /**
     * Public backing list. Assigning it directly skips the sorting and notifyDataSetChanged that
     * the notifications setter performs.
     */
    var _notifications = _notifications

    /**
     * Read by bind on every row, which is why the editMode setter redraws everything.
     */
    private var _editMode = false

    var notificationClickedListener: NotificationClickedListener? = null
    var notificationDismissListener: NotificationDismissListener? = null

    var emptyDatasetListener : EmptyDatasetListener? = null

    var notifications : ArrayList<Notification>
        get() = _notifications
        set(notifications) {
            this._notifications = notifications
            // Replaces the list with a new sorted ArrayList, so the getter no longer returns the
            // object the caller passed in.
            initNotifications()
            notifyDataSetChanged()
        }

    var editMode : Boolean
        get() = _editMode
        set(enabled) {
            _editMode = enabled
            // A full refresh rebinds every visible row, switching each between its delete and
            // action controls.
            notifyDataSetChanged()
        }

    init {
        initNotifications()
    }

    /**
     * An inner class, so bind can read _editMode and the adapter's listeners.
     */
    inner class NotificationViewHolder(
        var view: ConstraintLayout,
        val parent: ViewGroup
    ) : RecyclerView.ViewHolder(view) {

        fun bind(notification: Notification) {
            // Setting notification title and description
            val titleView = view.findViewById<TextView>(R.id.notif_title)
            titleView?.text = notification.title
            val descriptionView = view.findViewById<TextView>(R.id.notif_description)
            descriptionView?.text = notification.message

            // Setting notification actions
            view.findViewById<LinearLayout>(R.id.delete_icon)?.visibility = View.GONE
            // Recycled rows first return to the default controls with no click listener; the
            // branches below then override these defaults.
            view.findViewById<ImageView>(R.id.action_icon)?.visibility = View.VISIBLE
            view.setOnClickListener(null)
            // Only a dismissable flag of exactly true gets the delete button here; null does not
            // qualify.
            if (_editMode && notification.isDismissable == true) {
                view.findViewById<LinearLayout>(R.id.delete_icon)?.visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.action_icon)?.visibility = View.INVISIBLE

                // Ends the text container at the delete button's start, so the title and message
                // stop before the button.
                val set = ConstraintSet()
                set.clone(view)

                set.connect(R.id.notif_info_container, ConstraintSet.END,
                    R.id.delete_icon,
                    ConstraintSet.START,
                    0)

                set.applyTo(view)

                view.findViewById<LinearLayout>(R.id.delete_icon)?.setOnClickListener {
                    // adapterPosition is read when the click happens, so it reflects the row's
                    // current position rather than its position at bind time.
                    dismissItem(this.adapterPosition)
                }
            } else if (notification.action != Notification.NotificationActions.NONE &&
                notification.action != Notification.NotificationActions.UNKNWON) {

                // NONE and UNKNWON both mean there is no action; any other action makes the whole
                // row clickable.
                view.findViewById<LinearLayout>(R.id.delete_icon)?.visibility = View.GONE
                view.findViewById<ImageView>(R.id.action_icon)?.visibility = View.VISIBLE

                val set = ConstraintSet()
                set.clone(view)

                // Restores the text container's end to notif_list_item_container, undoing the
                // delete-button constraint that a recycled row may carry from edit mode.
                set.connect(R.id.notif_info_container, ConstraintSet.END,
                    R.id.notif_list_item_container,
                    ConstraintSet.START,
                    0)

                set.applyTo(view)

                view.setOnClickListener {
                    notificationClickedListener?.onNotficationClicked(notification)
                }
            } else {
                // INVISIBLE hides the action icon but keeps its layout space.
                view.findViewById<ImageView>(R.id.action_icon)?.visibility = View.INVISIBLE
            }


            // Setting notificaiton timestamp
            val timestamp = view.findViewById<TextView>(R.id.notif_date)
            setTimestamp(notification.createdAt, notification.timeSinceCreated, timestamp)

            // Set notification icon
            val type: NotificationTypes = notification.notificationType
            val iconView = view.findViewById<ImageView>(R.id.notif_icon)
            setIconForNotification(type, iconView)
        }
    }

    /**
     * Sorts ascending by the length of timeSinceCreated, so a notification 5 minutes old comes
     * before one 2 hours old. sortedBy is stable, so equal ages keep their input order.
     */
    private fun initNotifications() {
        // Sort notifications by date
        this._notifications = ArrayList(this._notifications.sortedBy {
            it.timeSinceCreated.toDurationMillis()
        })

    }

    override fun onBindViewHolder(viewHolder: NotificationViewHolder, pos: Int) {
        val notif = _notifications[pos]
        viewHolder.bind(notif)
    }

    /**
     * Bind applies ConstraintSets to the root view, so the layout's root must be a
     * ConstraintLayout; otherwise this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(
                R.layout.list_item_notification,
                parent, false
            ) as ConstraintLayout

        return NotificationViewHolder(view, parent)
    }

    /**
     * RecyclerView calls this often, so the empty-view listener is updated on each call, not only
     * when the list changes.
     */
    override fun getItemCount() : Int {
        if (_notifications.size === 0) {
            emptyDatasetListener?.showEmptyDataView()
        } else {
            emptyDatasetListener?.hideEmptyDataView()
        }
        return _notifications.size
    }

    /**
     * Several types share a drawable, and any type not listed falls back to the pill icon.
     */
    private fun setIconForNotification(notifType: NotificationTypes, iconView : ImageView) {
        when (notifType) {
            GAME_CANCELED -> iconView.setImageResource(R.drawable.error)
            FIRST_POST -> iconView.setImageResource(R.drawable.track)
            RACE_RESULTS_POSTED -> iconView.setImageResource(R.drawable.track)
            RACE_CANCELED -> iconView.setImageResource(R.drawable.trophy)
            RACE_COMPLETED -> iconView.setImageResource(R.drawable.error)
            FOLLOWED_HORSE -> iconView.setImageResource(R.drawable.horse_darkblue_small)
            RACE_SCORES_UPDATED -> iconView.setImageResource(R.drawable.track)
            SCRATCH -> iconView.setImageResource(R.drawable.error)
            STABLE_INCOMPLETE -> iconView.setImageResource(R.drawable.error)
            else -> iconView.setImageResource(R.drawable.obvitra_pill_small)
        }
    }

    /**
     * Shows the largest non-zero unit, weeks counted as days. For example, 2 h 5 min 10 s gives
     * "2 Hours Ago", shown after the date.
     */
    private fun setTimestamp(timestamp : Date?, timeSinceCreated : Interval, dateView : TextView?) {
        // Formats in the default locale and time zone.
        val sdf = SimpleDateFormat("MM/dd/yyyy")
        val date = sdf.format(timestamp)

        // For example, an interval of 400 days gives years = 1, which prints "1 Years Ago".
        val timeSinceCreatedPeriod: Period = timeSinceCreated.toPeriod(PeriodType.yearMonthDayTime())

        // Branches run from the largest unit down, so the first non-zero field wins. A count of 1
        // still uses the plural, as in "1 Minutes Ago".
        val timeSinceStr = when {
            timeSinceCreatedPeriod.seconds < 0 -> {
                "Less Than a Second Ago"
            }
            timeSinceCreatedPeriod.years > 0
            -> timeSinceCreatedPeriod.years.toString() + " Years Ago"
            timeSinceCreatedPeriod.months > 0
            -> timeSinceCreatedPeriod.months.toString() + " Months Ago"
            timeSinceCreatedPeriod.days > 0
            -> timeSinceCreatedPeriod.days.toString() + " Days Ago"
            timeSinceCreatedPeriod.hours > 0
            -> timeSinceCreatedPeriod.hours.toString() + " Hours Ago"
            timeSinceCreatedPeriod.minutes > 0
            -> timeSinceCreatedPeriod.minutes.toString() + " Minutes Ago"
            else -> {
                // Reached when years through minutes are all zero; for example, 42 seconds gives
                // "42 Seconds Ago".
                timeSinceCreatedPeriod.seconds.toString() + " Seconds Ago"
            }
        }

        dateView?.text  = "$date - $timeSinceStr"
    }

    /**
     * pos must be a valid index; a position of -1 from a detached holder throws.
     */
    fun dismissItem(pos : Int) {
        val notification = _notifications[pos]
        notificationDismissListener?.onDismissNotification(notification)
    }

    /**
     * Consulted by SwipeToDeleteCallBack. A missing isDismissable flag counts as dismissable here,
     * matching the presenter's check.
     */
    fun canDismissItem(pos : Int) : Boolean {
        val notification = _notifications[pos]
        return notification.isDismissable ?: true
    }
}
