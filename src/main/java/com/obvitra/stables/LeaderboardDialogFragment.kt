/*
 * Shows a game's leaderboard for one stable and keeps it current while the screen is in front.
 * Loading runs as a chain: the follow list is fetched first, then the game by id, then page 1 of
 * its leaderboard stables. The leaderboard goes to a child list fragment, and the game drives the
 * header, the race-results popup and the winner banner. The fields game, followUsers and isWinner
 * are shared across this chain. A 10-second refresh timer and a next-race countdown both start new
 * loads, and onPause and onStop cancel them.
 */
package com.obvitra.stables

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.amplitude.api.Amplitude
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.HorseDetailUtils
import com.obvitra.R
import com.obvitra.VideoUtils
import com.obvitra.common.AMPLITUDE_LEADERBOARD_VIEW_RESULTS
import com.obvitra.common.ActivityUtils
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.GamesRepository
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.models.Race
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.data.models.LeaderboardStable
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.UserController
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.FollowUser

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat

import org.joda.time.Period

import retrofit2.HttpException

/**
 * Length of one refresh cycle in milliseconds. With the 1000 ms interval used below, the timer
 * gives ten empty ticks and then one onFinish.
 */
const val REFRESH_TIMEOUT = 10000L

/**
 * Handles the back key itself, so back first pops child screens such as race results before the
 * host gets the event.
 */
class LeaderboardDialogFragment : FullscreenFragment(), View.OnKeyListener {
    private var game: Game? = null
    private var stable: Stable? = null
    /**
     * Null means the follow list is not loaded yet, and updateLeaderboardStables fetches it before
     * anything else.
     */
    private var followUsers: List<FollowUser>? = null
    /**
     * Kept so a visible list can be updated in place instead of being replaced.
     */
    private var leadboardListFragment: LeadboardListFragment? = null
    /**
     * Set only after a leaderboard arrives and read by refreshUI for the congratulation banner.
     */
    private var isWinner: Boolean = false

    private val disposables = CompositeDisposable()
    private var nextRaceCountDownTimer : CountDownTimer? = null
    private var refreshLeaderboardTimer : RefreshLeaderboardTimer? = null
    /**
     * Menu item ids are indexes into the racecard's race list, and the click listener depends on
     * this.
     */
    private var raceResultsPopup: PopupMenu? = null
    private var videoPlayerDialog: Dialog?=  null

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment
         *
         * @return A new instance of fragment LeaderboardDialogFragment.
         */
        fun newInstance(stable: Stable?): LeaderboardDialogFragment {
            // The stable travels in the arguments under "stable", and onAttach reads it back from
            // there.
            val fragment = LeaderboardDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable("stable", stable)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        arguments?.let {
            // If the argument is missing, stable and game stay null, and the game request is made
            // with a null id.
            it.get("stable")?.let { value ->
                stable = value as Stable
                game = stable?.game_obj
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_leaderboard_dialog, container, false)

        val raceResultsBtn: Button? = view.findViewById(R.id.race_results_btn)
        val finishedGameVideoBtn: LinearLayout? = view.findViewById(R.id.video_play)
        // Must exist before the call at 111, because updateLeaderboardStables and refreshUI read
        // isShowing with !!.
        videoPlayerDialog = Dialog(requireContext())
        if (raceResultsPopup == null) {
            raceResultsPopup = PopupMenu(context, raceResultsBtn)
            raceResultsPopup?.setOnMenuItemClickListener { item ->
                Log.i("LeaderboardFragment", "Menu item clicked ${item.itemId}")
                // The item id is the index given in refreshUI, so it maps straight back to the
                // race at that position.
                val race = game?.racecard_obj?.races?.get(item.itemId)
                showRacecardResults(game?.racecard_obj, race)
                true
            }
        }
        // onResume also calls this on first show, so two loads can start while followUsers is
        // still null.
        updateLeaderboardStables( false, true)
        raceResultsBtn?.setOnClickListener {
            raceResultsPopup?.show()
        }
        finishedGameVideoBtn?.setOnClickListener{
            // Reloads the game first so the video check sees the latest video field.
            updateLeaderboardStables(true, true)
        }

        // Focus is needed for the view's key listener to receive the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        return view
    }

    override fun onResume() {
        super.onResume()
        updateLeaderboardStables(false, true)
    }

    override fun onStop() {
        super.onStop()
        clearLeaderboardRefreshTimer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Requests still running when the view goes are disposed; onCreateView starts new ones.
        disposables.clear()
    }

    /**
     * Stops both timers so no reload fires while the screen is not in front, and onStop repeats
     * the refresh cancel.
     */
    override fun onPause() {
        super.onPause()
        nextRaceCountDownTimer?.cancel()
        clearLeaderboardRefreshTimer()
    }

    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event?.action == KeyEvent.ACTION_UP) {
                // Takes effect only above one entry, so the base list entry stays. For example,
                // list plus results makes 2 entries and the results are popped; with 1 entry,
                // false lets the host handle back.
                if (childFragmentManager.backStackEntryCount > 1) {
                    childFragmentManager.popBackStack()
                    return true
                }
            }
        }
        return false
    }

    private fun initVideoPlayerDialog() {
        Log.e("game video link","${game?.video}")
    // A null video link means no stream yet, so a message is shown instead of the player.
    if (game?.video == null) {
        ActivityUtils.showError(context, "Live video will start 30 minutes before the start of the first race")
     } else {
        VideoUtils.playLiveVideo(
            context!!,
            activity , game!!,videoPlayerDialog, requireActivity().supportFragmentManager
        )
    }
    }

    private fun resetLeaderboardRefreshTimer() {
        // Cancels any running timer first, so at most one refresh timer is held.
        clearLeaderboardRefreshTimer()
        refreshLeaderboardTimer = RefreshLeaderboardTimer(REFRESH_TIMEOUT, 1000)
        refreshLeaderboardTimer?.start()
    }

    private fun clearLeaderboardRefreshTimer() {
        refreshLeaderboardTimer?.cancel()
        refreshLeaderboardTimer = null
    }

    private fun showRacecardResults(racecard: Racecard?, race: Race?) {
        // Pauses automatic refresh while results are on screen. The next successful leaderboard
        // display starts it again.
        clearLeaderboardRefreshTimer()
        loadChildFragment(RacecardResultsFragment.newInstance(racecard, race))
        Amplitude.getInstance().logEvent(AMPLITUDE_LEADERBOARD_VIEW_RESULTS)
    }

    /**
     * Highest score wins; an empty list has no winner. With scores 40, 90, 75 the stable
     * scoring 90 is compared against the logged-in user's id.
     */
    private fun isLoggedInUserAWinner(leaderboardStables: ArrayList<LeaderboardStable>): Boolean {
        // Sort by scores
        var sortedLeaderboardStables = leaderboardStables.sortedByDescending { stable ->  stable?.score}
        // Read from the logged-in user at call time, so each leaderboard is judged against the
        // current user.
        val loggedInUserId = UserController.getInstance().loggedInUser?.id
        return sortedLeaderboardStables.firstOrNull()?.let { loggedInUserId == it.user } ?: false
    }


    private fun showLeaderboardList(leaderboardStables: ArrayList<LeaderboardStable>) {

        // Responses can arrive after the fragment is detached. Returning here avoids using the
        // child fragment manager then.
        if (activity == null || !isAdded) {
            return
        }
        // Every leaderboard shown restarts the 10 s cycle. Together with
        // RefreshLeaderboardTimer.onFinish this forms the repeating refresh.
        resetLeaderboardRefreshTimer()

        // Marks each stable as followed when any follow entry has a userId equal to the stable's
        // user. If the follow list is null, every stable gets false.
        leaderboardStables.onEach {
            if (it == null) return@onEach
            val following = followUsers?.filter { followUser ->
                followUser.userId == it.user
            }
            it.isFollowing = following?.isNotEmpty() ?: false
        }

         // A visible list only receives the new data, and the back stack is left as it is.
         if (leadboardListFragment?.isVisible == true) {
                leadboardListFragment?.updateLeaderboardStables(leaderboardStables)
             return
         }

        try {
            // Pops every entry, such as an open results screen, so the new list becomes the only
            // entry. The IllegalStateException that popBackStackImmediate raises after state is
            // saved is ignored.
            while (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStackImmediate()
            }
        } catch (e: IllegalStateException) {
        }

        // The !! relies on this path only being reached from the game branch, which runs only when
        // followUsers is non-null.
        leadboardListFragment = LeadboardListFragment.newInstance(stable, leaderboardStables, ArrayList(followUsers!!))
        loadChildFragment(leadboardListFragment)

 }

    /**
     * Rebuilds the screen from the current game and isWinner. It runs after each game completion
     * and after each leaderboard.
     */
    private fun refreshUI(view: View) {
        val leaderboardHeaderContainer = view.findViewById<ConstraintLayout?>(R.id.leaderboard_header)
        leaderboardHeaderContainer?.visibility = View.GONE
        val finishedGameViewContainer = view.findViewById<LinearLayout?>(R.id.finished_game_view)
        finishedGameViewContainer?.visibility = View.GONE
        HorseDetailUtils.getCongratulationBanner(view, activity!!, game!!, isWinner)
        val user = UserController.getInstance().loggedInUser
        if (user?.isReadOnlyAdmin() == true) {
            setupLeaderboardHeader(view)
        } else {
            setupLeaderboardHeader(view)
        }
        // Builds one line per race. For race 3 with results posted, the line is "Race 3: " plus
        // the posted string. For an unlisted state with a post time of 14:05, it is "Race 3: 2:05
        // PM" in an English locale.
        var raceResultsTxts: ArrayList<String> = arrayListOf()
        game?.racecard_obj?.races?.forEach {
            var resultTxt = "Race ${it.race_number}: "
            when (it.getResultsState()) {
                Race.Companion.ResultsState.POSTED -> resultTxt += activity?.resources?.getString(R.string.leaderboard_scores_posted)
                Race.Companion.ResultsState.CANCELLED -> resultTxt += activity?.resources?.getString(R.string.leaderboard_game_cancelled)
                Race.Companion.ResultsState.PENDING -> resultTxt += activity?.resources?.getString(R.string.leaderboard_pending)
                else -> resultTxt += it.postDate()?.let { postDate -> SimpleDateFormat("h:mm aaa").format(postDate) } ?: ""
            }
            raceResultsTxts.add(resultTxt)
        }
        // Cleared first so repeated refreshes do not duplicate items. Each line gets its index as
        // both id and order.
        raceResultsPopup?.menu?.clear()
        raceResultsTxts.forEachIndexed { index, s ->
            raceResultsPopup?.menu?.add(0, index, index, s)
        }

        // When the game no longer has a video, an open player is closed and the user is told the
        // stream ended.
        if (game?.video == null ) {
            if (videoPlayerDialog?.isShowing!!) {
                videoPlayerDialog?.cancel()
                ActivityUtils.showError(context, "Live video has ended")
            }
        }

        val trackNameTextView = view.findViewById<TextView?>(R.id.track_name)
        trackNameTextView?.text = game?.track?.name
        val gameNameTextView = view.findViewById<TextView?>(R.id.game_name)
        gameNameTextView?.text = game?.name
    }

    private fun setupLeaderboardHeader(view: View) {
        Log.println(Log.DEBUG,"INSIDE","INSIDE")
        // The header is filled only when the racecard has a next race; otherwise the fields keep
        // their earlier text.
        game?.racecard_obj?.let {
            it.nextRace?.let {
            val nextRaceTxtView = view.findViewById<TextView?>(R.id.upcoming_race_number)
            nextRaceTxtView?.text = "RACE ${it.race_number}"
            val raceTypeTxtView = view.findViewById<TextView?>(R.id.race_type_txt)
            raceTypeTxtView?.text = it.race_type_description
            val raceLengthSurfaceTxtTextView = view.findViewById<TextView?>(R.id.race_length_surface_txt)
            raceLengthSurfaceTxtTextView?.text = "${it.distance} | ${HorseDetailUtils.getSurfaceString(it.surface ?: "")}"
            newInstance(stable)
            Log.println(Log.DEBUG," it.timeUntilPost","${it.getTimeUntilPost()}")
            // Each header refresh cancels the earlier countdown and assigns a new one; on expiry a
            // full reload is triggered.
            nextRaceCountDownTimer?.cancel()
            nextRaceCountDownTimer = ActivityUtils.postTimeCountDownTimer(
                it.getTimeUntilPost(),
                view.findViewById<TextView?>(R.id.countdown_to_race_txt),
                object : ActivityUtils.PostTimeCountdownTimerExpiredListener {
                    override fun onPostTimeCountdownTimerExpired() {
                        Log.i("Leaderboard", "nextRaceCountDownTimer expired")
                        updateLeaderboardStables(false, true)
                    }
                },
                object : ActivityUtils.OnTickTimerListener {
                    override fun onTickTimer(p: Period) {
                        // Within the final hour before post, the minutes part decides whether the
                        // video button is shown.
                        if (p.hours <= 0) {
                            if (ActivityUtils.addLeadingZero(p.minutes).toInt() <= 60) {
                                val videoPlayerBtn: LinearLayout? = view.findViewById(R.id.video_play)
                                videoPlayerBtn?.isVisible = true
                            } else {
                                val videoPlayerBtn: LinearLayout? = view.findViewById(R.id.video_play)
                                videoPlayerBtn?.isVisible = false
                            }
                        }
                    }
                })
        }
        }
    }

    private fun updateLeaderboardStables(showDialog : Boolean,notify: Boolean) {
        // With no follow list, this branch fetches it and then calls itself, and that second call
        // takes the game branch. The nested call passes showDialog false, so a video tap before
        // the follow list loads does not open the player.
        val request = if (followUsers == null) {
            Log.i("followUsers","followUsers")
            // The loading dialog is skipped while the video player is open, so the video is not
            // covered.
            if (!videoPlayerDialog?.isShowing!!)
            WaitDialog.show(context, "Loading")
            UsersApiClient.getInstance().getUserFollowsUsers(null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        WaitDialog.dismiss()
                        followUsers = response.results
                        updateLeaderboardStables(false, true)
                    }, { error ->
                        WaitDialog.dismiss()
                        // Only HTTP failures other than 404 show a message. followUsers stays null
                        // after any error, so the next call fetches the list again.
                        if (error.cause is HttpException) {
                            if ((error.cause as HttpException).code() != 404) {
                                ActivityUtils.showError(context, "Unable to fetch following stables")
                            }
                        }
                    }
                )
        } else {
            Log.i("game?.id","game?.id")
            // Forces a fresh fetch of the game. notify is passed on to both the game and
            // leaderboard requests.
            GamesRepository.getInstance().forceUpdate().getGameById(game?.id,notify)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    // Runs only if the game stream completes, and refreshes the UI with whatever
                    // game is current.
                    view?.let {
                        refreshUI(it)
                    }
                }
                .subscribe( {
                    game = it
                    // The leaderboard is fetched for the game just received, so the game field and
                    // the list stay in step.
                    disposables.add(StablesRepository.getInstance().getLeaderboard(it, 1, notify = notify)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { leaderboardStables ->
                            showLeaderboardList(ArrayList(leaderboardStables))
                            // Set after the list is shown but before refreshUI, so the banner uses
                            // this leaderboard's winner.
                            isWinner = isLoggedInUserAWinner(ArrayList(leaderboardStables))
                            view?.let {
                                refreshUI(it)
                            }
                        })
                    // Runs after game is replaced, so the video check uses the newly fetched link.
                    if (showDialog) {
                        initVideoPlayerDialog()
                    }
                }, {
                    ActivityUtils.showError(context, "Unable to fetch game")
                }
                )
        }
        // Every request, including the nested re-call, goes into one CompositeDisposable, so
        // repeated refreshes accumulate entries here until the view goes.
        disposables.add(request)
    }

    /**
     * Each child replaces the container content and is added to the back stack, which onKey then
     * unwinds. The slide animation is used only when an entry already exists, so the first list
     * appears without it. An IllegalStateException from committing after state is saved is
     * dropped.
     */
    private fun loadChildFragment(childFragment: Fragment?) {
        if (childFragment == null) return
        try {
            var ft = childFragmentManager.beginTransaction()
            if (childFragmentManager.backStackEntryCount > 0) {
                ft.setCustomAnimations(
                    R.anim.slide_up, android.R.anim.fade_out,
                    android.R.anim.fade_in, R.anim.slide_down
                )
            }
            ft.replace(
                R.id.leaderboard_child_fragment_container,
                childFragment,
                Fragment::class.toString()
            )
            ft.addToBackStack(null)
            ft.commit()
        } catch (e: IllegalStateException) {
        }
    }
    

    /**
     * Each finish makes a silent reload (notify false) and starts a fresh timer. This repeats
     * every REFRESH_TIMEOUT until clearLeaderboardRefreshTimer runs.
     */
    inner class RefreshLeaderboardTimer(timeout:Long, interval : Long) : CountDownTimer(timeout, interval) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            updateLeaderboardStables( false, false)
            resetLeaderboardRefreshTimer()
        }
    }
}
