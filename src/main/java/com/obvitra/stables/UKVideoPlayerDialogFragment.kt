/*
 * Plays an HLS video stream from a URL in a dialog. newInstance puts the URL in the arguments,
 * onAttach reads it, and onCreateView sizes the player view. onViewCreated then builds and
 * prepares an ExoPlayer, which is attached to the view only once it reports ready, and playback
 * starts at that point. onDestroyView releases the player, so each new view gets a fresh one.
 */
package com.obvitra.stables

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import com.obvitra.R

class UKVideoPlayerDialogFragment : DialogFragment() {

    private var videoUrl: String? = null
    private lateinit var playerView: PlayerView
    private var webview: WebView? = null

    private var exoPlayer: ExoPlayer? = null
    private var playWhenReady = true
    private var playbackPosition = (0).toLong()
    private var videoPlayerDialog: Dialog? = null
    /**
     * One HTTP source with default settings, used for the HLS playlist and its segments.
     */
    private val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val bundle = arguments
        if (bundle != null) {
            if (bundle.get("videoUrl") != null) {
                videoUrl = bundle.get("videoUrl") as String?
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.video_player, container, false)
        playerView = view.findViewById(R.id.player_view_dialog)
        playerView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // The player view fills the dialog width at a fixed height of 600 pixels. requestLayout
        // applies the changed params.
        playerView.layoutParams.height = 600
        playerView.requestLayout()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A transparent window background leaves only the player view visible in the dialog.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        exoPlayer = ExoPlayer.Builder(context!!).build()
        // videoUrl must have been passed through newInstance; a null URL throws here.
        val mediaSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(videoUrl!!))
        exoPlayer!!.setMediaSource(mediaSource)
        exoPlayer!!.prepare()
        // playerListener is a property initialised with the fragment, so it already exists when
        // this runs.
        exoPlayer!!.addListener(playerListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        exoPlayer?.release()
        // Nulling the field turns later play, pause or listener calls into no-ops through the safe
        // calls.
        exoPlayer = null
    }

    private fun releasePlayer() {
        exoPlayer?.playWhenReady = false
        exoPlayer?.release()
        exoPlayer= null
    }
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            super.onPlaybackStateChanged(playbackState)
            // READY attaches the player to the view and sets playWhenReady, so the view shows
            // nothing until the stream is ready. A state of 11 seeks to 0 and resumes. Every other
            // state is ignored.
            when (playbackState) {
                Player.STATE_READY ->{
                    playerView.player = exoPlayer
                    play()
                }
                11 ->{
                    restartPlayer()
                }
                else -> {}
            }
        }

        // Errors are only logged. Playback is not retried and the user sees no message.
        override fun onPlayerErrorChanged(error: PlaybackException?) {
            super.onPlayerErrorChanged(error)
            Log.e("ContentValues", "PlaybackException33: $error")
        }
        override fun onPlayerError(error: PlaybackException) {
            Log.e("ContentValues", "PlaybackException: ${error.message}")
            Log.e("ContentValues", "PlaybackException2: ${error.errorCodeName}")
            Log.e("ContentValues", "PlaybackException3: ${error.errorCode}")
            Log.e("ContentValues", "PlaybackException4: ${error.localizedMessage}")
        }
    }
    private fun pause() {
        exoPlayer?.playWhenReady = false
    }

    private fun play() {
        exoPlayer?.playWhenReady = true
    }

    private fun restartPlayer(){
        exoPlayer?.seekTo( 0)
        exoPlayer?.playWhenReady = true
    }

    companion object {
        fun newInstance(videoUrl: String?): UKVideoPlayerDialogFragment {
            val instance = UKVideoPlayerDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable("videoUrl", videoUrl)
            instance.setArguments(bundle)
            return instance
        }
    }
}
