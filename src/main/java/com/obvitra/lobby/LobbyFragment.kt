/*
 * Builds the lobby screen: its buttons open CMS pages, dialogs or MainActivity screens, and most
 * of them also log an Amplitude event. The new-game button hides its label once the page scrolls
 * down. On every start the fragment registers an EventBus subscriber, fetches the lobby
 * announcement on an IO thread, and draws the logged-in user's tier, points, rank and progress. On
 * API 23 and later a horse thumb walks along a seekbar, driven by a chain of Handler posts. onStop
 * undoes the subscription and the pending fetch, so onStart and onStop must stay paired.
 */
package com.obvitra.lobby

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.amplitude.api.Amplitude
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.cms.api.CmsApiClient
import com.obvitra.cms.api.CmsUtils
import com.obvitra.common.AMPLITUDE_LOBBY_ANNUAL_LEADERBOARD
import com.obvitra.common.AMPLITUDE_LOBBY_GAME_SUPPORT
import com.obvitra.common.AMPLITUDE_LOBBY_HOW_TO_PLAY
import com.obvitra.common.AMPLITUDE_LOBBY_RULES_SCORING
import com.obvitra.common.AMPLITUDE_LOBBY_START_NEW_GAME
import com.obvitra.common.GameSupportDialog
import com.obvitra.common.UIUtils
import com.obvitra.lobby.subscribers.LobbySubscriber
import com.obvitra.user.UserController
import com.obvitra.wagering.WageringSSNDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.DecimalFormat

import mehdi.sakout.fancybuttons.FancyButton

import org.greenrobot.eventbus.EventBus

class LobbyFragment : Fragment() {
    companion object {
        fun newInstance() = LobbyFragment()
    }

    /**
     * Assigned in init, so the presenter exists before any lifecycle callback runs.
     */
    lateinit var presenter : LobbyPresenter
    private var horseAnimation: AnimationDrawable? = null

    /**
     * Progress the animated walk starts from on API 23 and later; a target of 5 or less stops the
     * walk at once.
     */
    val MIN_SEEKBAR_POS = 5
    /**
     * Progress added on each animation tick.
     */
    val ANIMATION_SPLIT = 1

    /**
     * Registered with the default EventBus in onStart and unregistered in onStop.
     */
    private val lobbySubscriber = LobbySubscriber(this)
    /**
     * Cleared rather than disposed in onStop, so the same container can take the next start's
     * request.
     */
    private val disposables = CompositeDisposable()

    init {
        presenter = LobbyPresenter(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null parent, the root's layout_ attributes are not resolved against container.
        val view = inflater.inflate(R.layout.fragment_lobby, null)

        view?.findViewById<Button>(R.id.gameSupportButton)?.setOnClickListener {
            GameSupportDialog.newInstance().show(fragmentManager!!, "GameSupport")
            Amplitude.getInstance().logEvent(AMPLITUDE_LOBBY_GAME_SUPPORT)
        }

        view?.findViewById<Button>(R.id.howToPlayButton)?.setOnClickListener {
            // The CMS page is chosen by its title string; About, Terms and Privacy below use the
            // same call but log no event.
            CmsUtils.showCMS("How To Play", activity, context)
            Amplitude.getInstance().logEvent(AMPLITUDE_LOBBY_HOW_TO_PLAY)
        }

        view?.findViewById<Button>(R.id.rulesButton)?.setOnClickListener {
            CmsUtils.showCMS("Rules and Scoring", activity, context)
            Amplitude.getInstance().logEvent(AMPLITUDE_LOBBY_RULES_SCORING)
        }

        view?.findViewById<Button>(R.id.aboutButton)?.setOnClickListener {
            CmsUtils.showCMS("About", activity, context)
        }

        view?.findViewById<Button>(R.id.termsButton)?.setOnClickListener {
            CmsUtils.showCMS("Terms Of Service", activity, context)
        }

        view?.findViewById<Button>(R.id.privacyButton)?.setOnClickListener {
            CmsUtils.showCMS("Privacy Policy", activity, context)
        }

        view?.findViewById<FancyButton>(R.id.fab)?.setOnClickListener {
            // Assumes the host activity is MainActivity; the cast throws for any other host.
            UserController.getInstance().flipToTracks(this.activity as MainActivity)
            Amplitude.getInstance().logEvent(AMPLITUDE_LOBBY_START_NEW_GAME)
        }

        view?.findViewById<ScrollView>(R.id.scrollView)?.viewTreeObserver?.addOnScrollChangedListener(
            ViewTreeObserver.OnScrollChangedListener {
                val scrollY = view.findViewById<ScrollView>(R.id.scrollView)?.scrollY
                // Past 20 px of scroll the label is cleared, and at 20 or less it is restored from
                // new_game_txt; requestLayout makes the button measure again for the new text.
                if (scrollY!! > 20) {
                    requireView().findViewById<FancyButton>(R.id.fab)?.text = null
                    requireView().findViewById<FancyButton>(R.id.fab)?.requestLayout()
                } else {
                    requireView().findViewById<FancyButton>(R.id.fab)?.text =
                        context?.resources?.getString(R.string.new_game_txt)
                    requireView().findViewById<FancyButton>(R.id.fab)?.requestLayout()
                }

            })

        view?.findViewById<Button>(R.id.annual_leaderboard_button)?.setOnClickListener {
            // The event is logged before navigating.
            Amplitude.getInstance().logEvent(AMPLITUDE_LOBBY_ANNUAL_LEADERBOARD)
            (this.activity as MainActivity).showGlobalLeaderboard(true)
        }

        view?.findViewById<Button>(R.id.my_profile_button)?.setOnClickListener {
            (this.activity as MainActivity).showUserProfile(true)
        }

        view?.findViewById<TextView>(R.id.ssn_required_prompt_btn)?.setOnClickListener {
            // True only when no fragment tagged wageringSSNDialog is present, so repeated taps do
            // not stack dialogs; false when there is no fragment manager.
            var showDialog =
                fragmentManager?.fragments?.none { (it.tag == "wageringSSNDialog") } ?: false
            if (showDialog == true) {
                WageringSSNDialog.newInstance().show(fragmentManager!!, "wageringSSNDialog")
            }
        }

        return view
    }

    private fun loadRewardDetails() {
        // With no logged-in user: 0 points, 0.0 progress, a null tier (shield left unchanged) and
        // null tiers (loop skipped).
        val stablePoints: Int = UserController.getInstance().loggedInUser?.stablePoints ?: 0
        val currentUserTier = UserController.getInstance().loggedInUser?.currentTier
        val nextTierProgress = UserController.getInstance().loggedInUser?.nextTierProgress ?: 0.0
        // Highest position first, which the posCur/posLast scan below depends on.
        val userTiers = UserController.getInstance().loggedInUser?.tiers?.sortedByDescending { it.position }

        requireView().findViewById<TextView>(R.id.txtStableLoyaltyPoints)?.text =
            UIUtils.POINTS_FORMATTER.format(stablePoints)
        requireView().findViewById<TextView>(R.id.txtStableRank)?.text =
            (UserController.getInstance().loggedInUser?.rank ?: 0).toString()

        val percentFormatter = DecimalFormat("##%")

        // Percent bounds of the segment the marker moves through; they stay 0 and 100 when no
        // tiers are given.
        var posLast = 100
        var posCur = 0
        val progressbarStats = requireView().findViewById<ProgressBar>(R.id.progressbar_stats)

        // A tier string not listed here leaves the shield image as it is.
        when (currentUserTier) {
            "platinum" -> { requireView().findViewById<ImageView>(R.id.imageRewardShield)
                ?.setImageResource(R.drawable.trophy_platinum) }
            "diamond" -> { requireView().findViewById<ImageView>(R.id.imageRewardShield)
                ?.setImageResource(R.drawable.trophy_diamond) }
            "vip" -> { requireView().findViewById<ImageView>(R.id.imageRewardShield)
                ?.setImageResource(R.drawable.trophy_vip) }
            "gold" -> { requireView().findViewById<ImageView>(R.id.imageRewardShield)
                ?.setImageResource(R.drawable.trophy_gold) }
            "silver" -> { requireView().findViewById<ImageView>(R.id.imageRewardShield)
                ?.setImageResource(R.drawable.trophy_silver) }
            "none" -> { requireView().findViewById<ImageView>(R.id.imageRewardShield)
                ?.setImageResource(R.drawable.trophy_none) }
        }

        userTiers?.let {
            for (i in it) {
                // Only achieved tiers are raised to full alpha; the others keep their alpha from
                // the layout.
                when (i.tier) {
                    "platinum" -> { if (i.achievedLevel == true) { requireView().findViewById<ImageView>(R.id.imageStatusPlatinum)?.alpha = 1.0f } }
                    "diamond" -> { if (i.achievedLevel == true) { requireView().findViewById<ImageView>(R.id.imageStatusDiamond)?.alpha = 1.0f } }
                    "vip" -> { if (i.achievedLevel == true) { requireView().findViewById<ImageView>(R.id.imageStatusVIP)?.alpha = 1.0f } }
                    "gold" -> { if (i.achievedLevel == true) { requireView().findViewById<ImageView>(R.id.imageStatusGold)?.alpha = 1.0f } }
                    "silver" -> { if (i.achievedLevel == true) { requireView().findViewById<ImageView>(R.id.imageStatusSilver)?.alpha = 1.0f } }
                }

                // Scanning downward, each unachieved tier sets posLast until the first achieved
                // one sets posCur. Positions 1.0, 0.75 (not achieved), 0.5, 0.25 (achieved) give
                // posLast 75 and posCur 50. An achieved tier at position 0 leaves posCur at 0, so
                // the scan goes on.
                if (posCur == 0) {
                    if (i.achievedLevel == true) {
                        posCur = ((i.position ?: 0f) * 100).toInt()
                    } else {
                        posLast = ((i.position ?: 0f) * 100).toInt()
                    }
                }
            }
        }

        // Animate share marker
        var percentProgress = posCur + ((posLast - posCur) * nextTierProgress).toInt()
        // With posCur 50, posLast 75 and nextTierProgress 0.4, the marker target is 50 + 25 × 0.4
        // = 60.
        interpolateRewards(percentProgress)

        val txtNextLevelPercent = requireView().findViewById<TextView>(R.id.txtNextLevelPercent)
        // The % pattern multiplies by 100, so 0.4 shows as "40%".
        txtNextLevelPercent?.text = percentFormatter.format(nextTierProgress)

        // Posted so that the value is set on the UI thread after the bar is laid out; 0.4 becomes
        // 40.
        progressbarStats.post {
            progressbarStats.progress = (nextTierProgress * 100).toInt()
        }

        // Override any touch events on rewards seekbar
        requireView().findViewById<SeekBar>(R.id.seekBarRewards)?.setOnTouchListener { v, event -> true }
    }

    private fun interpolateRewards(end: Int) {
        // Below API 23 the seekbar jumps straight to the target with no horse animation.
        if (Build.VERSION.SDK_INT < 23) {
            requireView().findViewById<SeekBar>(R.id.seekBarRewards)?.progress = end
        } else {
            // Start horse animation at minimum pos of seekbar
            val thumb = requireView().findViewById<SeekBar>(R.id.seekBarRewards)?.thumb as LayerDrawable
            // The thumb must be a LayerDrawable whose animated_horse_layer is an
            // AnimationDrawable; either cast throws otherwise.
            val horseThumb = thumb.findDrawableByLayerId(R.id.animated_horse_layer) as AnimationDrawable
            // Kept in a field so the last step of the chain can stop it.
            horseAnimation = horseThumb
            horseAnimation?.start()
            // Bound to the looper of the calling thread, here the main thread, so each delayed
            // step runs on the UI thread.
            val mHandler = Handler()
            interpolateRewardsAnimation(mHandler, MIN_SEEKBAR_POS, end)
        }
    }

    /**
     * Steps one unit every 90 ms. Going from 5 to 55 therefore takes 50 steps, about 4.5 seconds.
     */
    private fun interpolateRewardsAnimation(handler: Handler, currentPos: Int, endPos: Int) {

        // Advance the seekbar by ANIMATION_SPLIT every 90ms until endPos is reached

        if (currentPos >= endPos) {
            // Reached on the step after progress shows endPos - 1, or right away when the target
            // is 5 or less.
            horseAnimation?.stop()
            return
        }

        // view? rather than requireView, so a step that runs after the view is gone sets nothing
        // instead of throwing; the chain still posts until it reaches endPos.
        val seekBar = view?.findViewById<SeekBar>(R.id.seekBarRewards)
        seekBar?.progress = currentPos

        val nextPos = currentPos + ANIMATION_SPLIT
        // Each step schedules only the next one, so only one callback is pending at a time.
        handler.postDelayed({
                interpolateRewardsAnimation(handler, nextPos, endPos)
        }, 90)
    }

    /**
     * Mirrors onStart: the subscriber stops receiving events and the pending announcement request
     * is dropped.
     */
    override fun onStop() {
        super.onStop()
        // Callbacks
        EventBus.getDefault().unregister(lobbySubscriber)
        // An announcement still loading is dropped; the next start asks for it again.
        disposables.clear()
    }

    /**
     * Runs on every start, so the announcement and reward details are refreshed each time the
     * fragment becomes visible.
     */
    override fun onStart() {
        super.onStart()

        // Callbacks
        EventBus.getDefault().register(lobbySubscriber)

        // Get lobby announcement
        disposables.add(CmsApiClient.getInstance().getCmsPlainTextContent("Lobby%20Announcement")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // On error the announcement stays hidden; the subscribe callback then gets a null
                // response and changes nothing.
                requireView().findViewById<TextView>(R.id.lobby_announcement)?.visibility = View.GONE
                Log.d("Lobby", "Unable to fetch lobby announcement")
            }
            .subscribe { response, _ ->

                response?.text?.let {
                    // Hidden first and shown again only for non-empty text; null text leaves
                    // visibility as it was.
                    requireView().findViewById<TextView>(R.id.lobby_announcement)?.visibility = View.GONE

                    if (it.isNotEmpty()) {
                        requireView().findViewById<TextView>(R.id.lobby_announcement)?.text = response.text
                        requireView().findViewById<TextView>(R.id.lobby_announcement)?.visibility = View.VISIBLE
                    }
                }
            })

        // Reads only cached user data, so it does not wait for the announcement request.
        loadRewardDetails()
    }

    fun refreshUserWageringUI() {
        UserController.getInstance().userWageringAccount?.let {
            // When there is no wagering account, the prompt keeps its current visibility.
            requireView().findViewById<TextView>(R.id.ssn_required_prompt_btn)?.visibility = if (it.ssnRequired == true) View.VISIBLE else View.GONE
        }
    }
}
