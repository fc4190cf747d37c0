package com.obvitra.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.obvitra.AppPreferences
import com.obvitra.BuildConfig
import com.obvitra.api.AppSettingsApiClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.joda.time.Interval
import org.joda.time.Period

class ActivityUtils {

    /**
     * Called from the timer's onFinish, on the thread whose Looper created the timer.
     */
    interface PostTimeCountdownTimerExpiredListener {
        fun onPostTimeCountdownTimerExpired()
    }

    /**
     * Receives each tick's remaining time as a Period of hours, minutes and seconds.
     */
    interface OnTickTimerListener {
        fun onTickTimer(p: Period)
    }

    companion object {
        /**
         * Marks the background container in the content view so later calls find and reuse it.
         */
        private const val VIDEO_BG_TAG = "video_bg"

        fun showMsg(activity: Activity, msg: String) {
            // android.R.id.content is the activity's root content view, which the Snackbar anchors
            // to.
            showMsg(activity.findViewById<View>(android.R.id.content), msg)
        }

        /**
         * A null view (fragment without a view) shows nothing.
         */
        fun showMsg(view: View?, msg: String) {
            view?.let { Snackbar.make(it, msg, Snackbar.LENGTH_LONG).show() }
        }

        fun showError(context: Context?, msg: String) {
            // A null context, as from a detached fragment, shows nothing.
            context?.let { Toast.makeText(it, msg, Toast.LENGTH_LONG).show() }
        }

        /**
         * Reads the version requirement (version codes) from the app settings service. Below the
         * required version the user must update; below the latest one the user is asked once per latest version, and "Later"
         * is remembered in AppPreferences.lastVersionUpdateDismissed.
         */
        fun doVersionCheck(activity: Activity) {
            AppSettingsApiClient.getInstance()
                .versionRequirement
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ requirement ->
                    val required = requirement.androidRequiredVersion?.toIntOrNull() ?: 0
                    // An absent or non-numeric version counts as 0, which no positive version code
                    // is below, so that check shows no dialog.
                    val latest = requirement.androidLatestVersion?.toIntOrNull() ?: 0
                    // The response can arrive after the activity starts finishing, and a dialog
                    // can't be shown on it then.
                    if (activity.isFinishing) return@subscribe

                    // The required check comes first, so a build below it gets no way to postpone.
                    if (BuildConfig.VERSION_CODE < required) {
                        showUpdateDialog(activity, "A new version of the app is required to continue.", null)
                    } else if (BuildConfig.VERSION_CODE < latest && AppPreferences.lastVersionUpdateDismissed < latest) {
                        // Passing latest makes "Later" store it, so the prompt comes back only
                        // when a higher latest is published.
                        showUpdateDialog(activity, "A new version of the app is available.", latest)
                    }
                }, { error ->
                    Log.e("VersionCheck", "Unable to fetch the version requirement: ${error.localizedMessage}")
                })
        }

        /**
         * A null dismissVersion makes the update mandatory: the dialog has no "Later" and can't be
         * cancelled.
         */
        private fun showUpdateDialog(activity: Activity, msg: String, dismissVersion: Int?) {
            val builder = AlertDialog.Builder(activity)
                .setTitle("Update")
                .setMessage(msg)
                .setCancelable(dismissVersion != null)
                .setPositiveButton("Update") { _, _ ->
                    try {
                        // market: opens the Play Store app; without one this throws
                        // ActivityNotFoundException and the web page opens instead.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
                    } catch (e: ActivityNotFoundException) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")))
                    }
                }
            dismissVersion?.let { version ->
                builder.setNegativeButton("Later") { _, _ -> AppPreferences.lastVersionUpdateDismissed = version }
            }
            // Tapping Update also closes the mandatory dialog; it comes back only when
            // doVersionCheck runs again.
            builder.show()
        }

        /**
         * Plays videoRes muted and looping behind the activity's layout, over imageRes (a drawable
         * or a layout), which is what shows when there is no video or it can't be played. Each call
         * replaces the previous background.
         */
        fun initVideoBg(activity: Activity, videoRes: Int?, imageRes: Int?): VideoView {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            // Found by tag, so repeated calls reuse one container instead of stacking new ones.
            var container = content.findViewWithTag<FrameLayout>(VIDEO_BG_TAG)
            if (container == null) {
                container = FrameLayout(activity)
                container.tag = VIDEO_BG_TAG
                // Index 0 puts the background beneath the activity's layout, which draws over it.
                content.addView(container, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            // Clears the previous video, inflated layout and drawable so each call starts empty.
            container.removeAllViews()
            container.background = null
            imageRes?.let {
                // A layout id is inflated into the container; any other resource type is loaded as
                // a drawable.
                if (activity.resources.getResourceTypeName(it) == "layout") {
                    LayoutInflater.from(activity).inflate(it, container, true)
                } else {
                    container.background = ContextCompat.getDrawable(activity, it)
                }
            }

            // A VideoView is returned even without videoRes; it is then never added to the
            // container.
            val videoView = VideoView(activity)
            videoRes?.let {
                container.addView(videoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // Looping and volume are set on the MediaPlayer, which exists only once the video
                // is prepared.
                videoView.setOnPreparedListener { mp ->
                    mp.isLooping = true
                    mp.setVolume(0f, 0f)
                }
                // Returning true keeps the system's "Can't play this video" dialog away.
                videoView.setOnErrorListener { _, _, _ ->
                    videoView.visibility = View.GONE
                    true
                }
                // Addresses the raw resource by its numeric id inside this app's package.
                videoView.setVideoURI(Uri.parse("android.resource://${activity.packageName}/$it"))
                // Calling start before preparation is allowed; playback begins once the video is
                // prepared.
                videoView.start()
            }
            return videoView
        }

        /**
         * Makes each pair's text, where it occurs in the view's text, a link that runs its listener.
         */
        fun makeLink(textView: TextView?, vararg links: Pair<String, View.OnClickListener>) {
            textView ?: return
            // A spannable copy of the current text; spans go on it and it is assigned back below.
            val spannable = SpannableString(textView.text)
            for (link in links) {
                // Only the first occurrence becomes a link; text that isn't found is skipped.
                val start = spannable.indexOf(link.first)
                if (start < 0) continue
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        link.second.onClick(widget)
                    }
                }, start, start + link.first.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            textView.text = spannable
            // Without LinkMovementMethod the ClickableSpans receive no taps.
            textView.movementMethod = LinkMovementMethod.getInstance()
        }

        /**
         * Counts down the interval in the text view as HH:MM:SS, once a second. Returns the started
         * timer, or null for a null interval; the caller cancels it when the view goes away.
         */
        fun postTimeCountDownTimer(
            interval: Interval?,
            textView: TextView?,
            expiredListener: PostTimeCountdownTimerExpiredListener? = null,
            tickListener: OnTickTimerListener? = null
        ): CountDownTimer? {
            interval ?: return null
            // Ticks every 1000 ms for the interval's length; e.g. a 90-minute interval first shows
            // about 01:30:00.
            return object : CountDownTimer(interval.toDurationMillis(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Period from a duration only fills the time fields, so hours go past 24.
                    val p = Period(millisUntilFinished)
                    // E.g. 27 hours, 5 minutes and 9 seconds left shows 27:05:09.
                    textView?.text = "${addLeadingZero(p.hours)}:${addLeadingZero(p.minutes)}:${addLeadingZero(p.seconds)}"
                    tickListener?.onTickTimer(p)
                }

                override fun onFinish() {
                    // The last tick can fire before zero, so onFinish writes the final text
                    // itself.
                    textView?.text = "00:00:00"
                    expiredListener?.onPostTimeCountdownTimerExpired()
                }
            }.start()
        }

        /**
         * 1 -> "1st", 2 -> "2nd", 3 -> "3rd", 11 to 13 -> "11th" to "13th", 22 -> "22nd".
         */
        fun ordinalOf(number: Int): String {
            // The 11..13 check runs first, so 11, 12, 13 and 111 get "th". Negative numbers always
            // get "th", since their remainders are negative.
            val suffix = if (number % 100 in 11..13) "th" else when (number % 10) {
                1 -> "st"
                2 -> "nd"
                3 -> "rd"
                else -> "th"
            }
            return "$number$suffix"
        }

        /**
         * 5 -> "05", 12 -> "12".
         */
        fun addLeadingZero(number: Int): String {
            // Only 0 to 9 gain a zero; negative numbers print as they are, e.g. -5 -> "-5".
            return if (number in 0..9) "0$number" else number.toString()
        }
    }
}
