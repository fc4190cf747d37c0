/*
 * Holds one notification as Gson parses it from JSON. The action and type are kept as raw strings
 * and turned into enums on each read. Each enum looks up its constants by string code and falls
 * back to an unknown constant when the string is null or unmatched. timeSinceCreated gives the
 * notification's age as an interval ending now.
 */
package com.obvitra.notifications.data.models

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import org.joda.time.Interval
import java.util.Date

/**
 * Every parameter has a default, so Kotlin also generates a no-arg constructor. Gson can use it,
 * which keeps isDismissable true when "is_dismissible" is absent.
 */
data class Notification(
    var id: Int? = null,
    var user: Int? = null,
    var title: String? = null,
    var message: String? = null,
    @SerializedName("action")
    var _action: String? = null,
    @SerializedName("notif_type")
    var _notificationType: String? = null,
    @SerializedName("is_dismissible")
    var isDismissable:Boolean? = true,
    @SerializedName("created_at")
    var createdAt:Date? = null,
    @SerializedName("stable_id")
    var stableId: Int? = null,
    @SerializedName("runner_id")
    var runnerId : Int? = null
) {

    enum class NotificationTypes(val notifType: String) {
        GAME_CANCELED("game_canceled"),
        RACE_SCORES_UPDATED("race_scores_posted"),
        RACE_RESULTS_POSTED("race_results_posted"),
        RACE_COMPLETED("race_completed"),
        RACE_CANCELED("race_canceled"),
        FIRST_POST("first_post"),
        STABLE_INCOMPLETE("stable_incomplete"),
        SCRATCH("scratch"),
        FOLLOWED_HORSE("followed_horse"),
        UNKNOWN("unknown");

        companion object {
            /**
             * This is keyed by each constant's code, so fromType returns null for any string that
             * is not an exact code. For example, "race_scores_updated" gives null, since
             * RACE_SCORES_UPDATED uses "race_scores_posted".
             */
            private val map = values().associateBy(NotificationTypes::notifType)
            fun fromType(type: String) = map[type]
        }
    }

    enum class NotificationActions(val notifAction: String) {
        STABLE("go_to_stable"),
        LEADERBOARD("go_to_leaderboard"),
        RUNNER("go_to_runner"),
        NONE("none"),
        /**
         * With an empty code, fromAction("") returns UNKNWON, the same result as the fallback for
         * null or unmatched actions.
         */
        UNKNWON("");

        companion object {
            private val map = values().associateBy(NotificationActions::notifAction)
            fun fromAction(type:String) = map[type]
        }
    }

    val notificationType: NotificationTypes
        get() = when {
            _notificationType == null -> NotificationTypes.UNKNOWN
            // The second !! cannot fail because the same lookup has just returned non-null. For
            // example, "scratch" gives SCRATCH and "bogus" gives UNKNOWN.
            NotificationTypes.fromType(_notificationType!!) != null -> NotificationTypes.fromType(_notificationType!!)!!
            else -> NotificationTypes.UNKNOWN
        }

    val action: NotificationActions
    get() = when {
        _action == null -> NotificationActions.UNKNWON
        // This mirrors notificationType. For example, "go_to_runner" gives RUNNER, while null or
        // an unlisted string gives UNKNWON.
        NotificationActions.fromAction(_action!!) != null -> NotificationActions.fromAction(_action!!)!!
        else -> NotificationActions.UNKNWON
    }

    /**
     * Computed anew on every read. A createdAt later than now (clock skew) gives an empty interval,
     * as Joda's Interval cannot end before it starts, and a null createdAt gives DateTime(null), the
     * current instant.
     */
    val timeSinceCreated: Interval
        get() {
            // Now is read once, so the clamp and the interval's end use the same instant.
            val currentTime = DateTime()

            return Interval(minOf(DateTime(createdAt), currentTime), currentTime)
        }
}
