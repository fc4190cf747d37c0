/*
 * Supplies background video resources and opens a live game stream in a WebView hosted by a
 * dialog. playLiveVideo shows a loading indicator, lays out the dialog, configures the WebView and
 * loads the game's video URL. The WebViewClient then clears the indicator when the page finishes
 * or an error arrives. The WebView sits in a companion field, so it is shared across calls and
 * replaced each time the dialog is set up.
 */
package com.obvitra

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast
import android.widget.VideoView
import androidx.fragment.app.FragmentManager
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.common.ActivityUtils
import com.obvitra.games.data.models.Game

class VideoUtils {

    companion object {

        /**
         * Holds the WebView from the most recent dialog setup. Because it lives in the companion
         * object, it outlives any single dialog.
         */
        private var webview : WebView? = null

        fun getLoginVideoBackground(activity: Activity): VideoView {
            return ActivityUtils.initVideoBg(activity, R.raw.sd_bg_main, R.layout.image_bg)
        }

        /**
         * Each Triple pairs a navigation icon with an optional raw video and an optional drawable.
         * The lobby entry has neither, so callers must handle both nulls.
         */
        fun getMainVideoBackground(): Array<Triple<Int, Int?, Int?>> {
            return arrayOf(
                Triple(R.drawable.nav_icon_lobby, null, null),
                Triple(
                    R.drawable.nav_icon_tracks,
                    R.raw.sd_bg_tracks,
                    R.drawable.background_tracks_default
                ),
                Triple(
                    R.drawable.nav_icon_my_stables,
                    R.raw.sd_bg_stable,
                    R.drawable.background_stable
                )
            )
        }

        fun playLiveVideo(context: Context?, activity: Activity?, game: Game, videoPlayerDialog: Dialog?, fragmentManager: FragmentManager?) {
            // Does nothing if the dialog is already showing, so a second call does not rebuild it.
            // videoPlayerDialog must not be null here, or the !! throws.
            if (!videoPlayerDialog?.isShowing!!) {
                // This wait dialog stays up until onPageFinished or onReceivedError dismisses it.
                WaitDialog.show(context, "Loading")
                val videoFrame = Rect()
                videoPlayerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                videoPlayerDialog.setContentView(R.layout.activity_player)
                videoPlayerDialog.setCancelable(true)
                videoPlayerDialog.window?.decorView?.getWindowVisibleDisplayFrame(videoFrame)
                webview?.settings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                // -1 is MATCH_PARENT, so the window spans the full width at a fixed height of 900
                // pixels.
                videoPlayerDialog.window?.setLayout(-1, 900)

                // The close button cancels rather than dismisses, so any cancel listener set on
                // the dialog also runs.
                val btnClose = videoPlayerDialog.findViewById<ImageButton>(R.id.btnClose)
                if (btnClose != null) {
                    btnClose.setOnClickListener {
                        videoPlayerDialog.cancel()
                    }
                }
                // The WebView is looked up only after setContentView, because the dialog has no
                // such child before that.
                webview = videoPlayerDialog.findViewById<WebView>(R.id.video_view)
                webview?.webChromeClient = WebChromeClient()
                webview?.settings?.loadsImagesAutomatically = true
                webview?.settings?.javaScriptEnabled = true
                webview?.settings?.allowFileAccess = true
                webview?.scrollBarStyle  = WebView.SCROLLBARS_INSIDE_OVERLAY
                webview?.settings?.javaScriptCanOpenWindowsAutomatically = true
                webview?.settings?.pluginState = WebSettings.PluginState.ON
                // Lets media start without a user gesture, so playback can begin as soon as the
                // page loads.
                webview?.settings?.mediaPlaybackRequiresUserGesture = false
                webview?.settings?.domStorageEnabled = true
                webview?.settings?.setRenderPriority(WebSettings.RenderPriority.HIGH)
                // With caching off, every open fetches the stream page afresh.
                webview?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
                webview?.requestFocus(View.FOCUS_DOWN)
                webview?.settings?.builtInZoomControls = true
                webview?.settings?.saveFormData = true
                // game.video is cast to String, so a null video URL throws here before the client
                // below is attached.
                webview?.loadUrl(game.video as String)
                webview?.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val videoURL = request?.url.toString()
                        if (view != null) {
                            view.loadUrl(videoURL)
                        }
                        return super.shouldOverrideUrlLoading(view, request)
                    }

                    // Clears the loading indicator once a page has loaded.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        WaitDialog.dismiss()
                        super.onPageFinished(view, url)
                    }
                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        // Shows the error in a long toast, then clears the loading indicator so it
                        // does not stay on screen.
                        Toast.makeText(activity, "Got Error! $error", Toast.LENGTH_LONG).show()
                        WaitDialog.dismiss()
                        super.onReceivedError(view, request, error)
                    }
                }
                // The dialog is shown only after its layout, close button and WebView are fully
                // set up.
                videoPlayerDialog.show()
            }
        }
    }
}
