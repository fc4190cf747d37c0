/*
 * Shows one stable (an entry in a game) and lets its owner edit or delete it. onAttach reads the
 * stable and an optional display name from the arguments that newInstance packed. onCreateView
 * builds the header and the first-post day count or countdown. onResume registers the subscriber
 * with EventBus and asks the presenter for the stable. updateStable and refreshUI then redraw
 * every label and rebuild the runner columns from the current stable. updateStableRunners and
 * viewForRunnerIndex share the runnerIndex and sortedRunners fields, so runner views must be built
 * in that order on the main thread after the view exists.
 */
package com.obvitra.stables

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.kongzue.dialog.v2.SelectDialog
import com.obvitra.CommonUIUtils
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.common.StringUtils
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.data.models.Stable
import com.obvitra.stables.subscribers.StablesSubscriber
import com.obvitra.user.UserController
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.joda.time.Days
import org.joda.time.LocalDateTime

class StablesFragment : FullscreenFragment() {

    /**
     * Set from the "stable" argument in onAttach and replaced by updateStable; every label in
     * refreshUI is derived from it.
     */
    var stable: Stable? = null
    /**
     * When set, it takes the place of the logged-in user's stable name in stableNameLabel.
     */
    var stableName: String? = null
    /**
     * Created only when less than a whole day remains before the game starts.
     */
    var firstPostTimer: CountDownTimer? = null
    private lateinit var dialogView: View
    var hideLeaderboardButton = false
    var isEditable = false
    /**
     * Cursor into sortedRunners. updateStableRunners resets it to 0, and viewForRunnerIndex
     * advances it once per runner and once per paired teammate it draws.
     */
    private var runnerIndex: Int = 0
    /**
     * Sorted copy of the stable's runnerObjects, also handed to HorseDetailsFragment so it gets
     * the same order.
     */
    private var sortedRunners : List<Runner>? = null

    var presenter: StablesPresenter = StablesPresenter(this)

    private val stablesSubscriber = StablesSubscriber(this)
    /**
     * onResume clears this before reading it, so fetchData is called with force true on every
     * resume.
     */
    private var isFirstLoad = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialogView = inflater.inflate(R.layout.fragment_stables, container, false)

        val titleLabel = dialogView.findViewById<TextView>(R.id.title)
        // The header shows the track name of the stable's game, not the game name.
        titleLabel?.text = this.stable?.game_obj?.track?.name

        val editStableButton = dialogView.findViewById<Button>(R.id.editStableButton)
        editStableButton?.setOnClickListener { showEditStables(this.stable) }

        val deleteStableButton = dialogView.findViewById<Button>(R.id.deleteStableButton)
        deleteStableButton?.setOnClickListener { deleteStable() }

        // Nothing below runs when there is no stable, game or start time, so the timer label keeps
        // its layout text.
        val timeLeft = this.stable?.game_obj?.timeUntilStart
        if (timeLeft != null){
            Log.e("game started",timeLeft.toPeriod().days.toString())
            // A day or more left shows a calendar-day count; anything shorter runs a live
            // countdown instead.
            if(timeLeft.toDuration().standardDays>0){
                Log.e("outside","outside")
                //at least one day away
                val firstPostDate = this.stable?.game_obj?.racecard_obj?.firstRace?.postDate(this.stable?.game_obj?.racecard_obj?.race_date)
                // Both ends are moved to midnight so whole calendar days are counted. For example,
                // now Monday 22:00 and first post Wednesday 09:00 is 35 hours, which is one
                // standard day, but the count here is 2.
                val firstPostMidnight = LocalDateTime(firstPostDate).withTime(0,0,0,0)
                val currentDate = Date();
                val todayMidnight = LocalDateTime(currentDate).withTime(0,0,0,0)
                val diffInDays = Days.daysBetween(todayMidnight,firstPostMidnight).days
                val daysAsText = StringUtils.getPluralString(context,R.plurals.post_time_countdown_num_days_txt,diffInDays)
                dialogView.findViewById<TextView>(R.id.gameTimerLabel)?.text =   daysAsText
            }else{
                Log.e("timeLeft.toPeriod","inside")
                //start countdown timer for the first post time
                firstPostTimer = ActivityUtils.postTimeCountDownTimer(
                    timeLeft,
                    dialogView.findViewById(R.id.gameTimerLabel),
                    object : ActivityUtils.PostTimeCountdownTimerExpiredListener {
                        override fun onPostTimeCountdownTimerExpired() {
                            refreshUI()
                        }
                    })
            }
        }
        // Set again each time the view is rebuilt.
        isFirstLoad = true

        return dialogView
    }

    /**
     * Arguments are read here, before onCreateView needs the stable. A missing key leaves the
     * field as it was. The keys must match those written in newInstance.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context);

        val args = arguments
        if (args != null) {
            args.get("stable")?.let{
                this.stable = (it as Stable);
            }
            args.get("stable_name")?.let{
                this.stableName = it as String
            }
        }
    }

    override fun onDestroyView(){
        super.onDestroyView()
        // The countdown is made with the view, so it is cancelled when the view goes, not at stop,
        // where nothing would start it again.
        firstPostTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Registration here must stay paired with unregister in onPause; registering twice on the
        // default bus throws.
        EventBus.getDefault().register(stablesSubscriber)
        if (isFirstLoad){
            isFirstLoad = false
        }
        fetchData(!isFirstLoad)

    }

    override fun onPause(){
        super.onPause()
        EventBus.getDefault().unregister(stablesSubscriber)
    }

    /**
     * The presenter does the loading; force is passed on unchanged.
     */
    fun fetchData(force: Boolean){
        this.presenter.fetchStable(this.stable, force)
    }

    /**
     * Entry point for a new stable; the whole screen is redrawn from it.
     */
    fun updateStable(updatedStable: Stable?) {
        this.stable = updatedStable
        refreshUI()
    }

    fun deleteStable() {

        // A missing stable or game counts as not started.
        val isGameStarted = this.stable?.game_obj?.isStarted == true

        if (isGameStarted) {
            ActivityUtils.showError(getContext(), "Sorry. This game has already started.")
        }
        else {
            // Nothing happens without a stable and an id. Yes sends the id, as an Int, to the
            // presenter; No only closes the dialog.
            this.stable?.let {
                this.stable?.id?.let{
                    SelectDialog.show(context, "Delete Stable?", "Are you sure you want to delete this entry from the contest?", "Yes", { _, _
                        -> presenter.deleteStable(it.toInt()) }, "No", {_, _ -> })
                }
            }
        }
    }

    fun refreshUI() {
        // Returns early when the fragment is detached, since every step below calls requireView
        // and resources.
        if (activity == null || !this.isAdded)
            return;

        val isGameStarted = this.stable?.game_obj?.isStarted == true
        requireView().findViewById<TextView>(R.id.gameNameLabel)?.text =
            this.stable?.game_obj?.name
        requireView().findViewById<TextView>(R.id.stableNameLabel)?.text =
            (this.stableName ?: UserController.getInstance().loggedInUser?.stableName) ?: ""

        // Both branches give the edit button the same right margin. Only the start/timer labels
        // and the rank label change visibility.
        if (isGameStarted){
            requireView().findViewById<TextView>(R.id.gameStartsLabel)?.visibility=View.GONE
            requireView().findViewById<TextView>(R.id.gameTimerLabel)?.visibility=View.GONE
            val params = (requireView().findViewById<Button>(R.id.editStableButton)?.layoutParams as? LinearLayout.LayoutParams)
            params?.setMargins(0,0,(resources.getDimension(R.dimen.view_spacing_extra_small).toInt()),0)
            requireView().findViewById<Button>(R.id.editStableButton)?.layoutParams = params
            requireView().findViewById<TextView>(R.id.rankLabel)?.visibility=View.VISIBLE
        }else{
            requireView().findViewById<TextView>(R.id.gameStartsLabel)?.visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.gameTimerLabel)?.visibility=View.VISIBLE
            val params = (requireView().findViewById<Button>(R.id.editStableButton)?.layoutParams as? LinearLayout.LayoutParams)
            params?.setMargins(0,0,(resources.getDimension(R.dimen.view_spacing_extra_small).toInt()),0)
            requireView().findViewById<Button>(R.id.editStableButton)?.layoutParams = params
            requireView().findViewById<TextView>(R.id.rankLabel)?.visibility=View.GONE
        }

        Log.e("isgameStarted",""+isGameStarted+" , "+this.stable?.isEditable())
        // Delete is hidden once the game has started or the stable reports it is not editable. A
        // null stable leaves it visible.
        if (isGameStarted || this.stable?.isEditable() == false) {
            Log.e("isgameStarted",""+isGameStarted+" , "+this.stable?.isEditable())
            requireView().findViewById<Button>(R.id.deleteStableButton)?.visibility = View.GONE
        }
        else {
            requireView().findViewById<Button>(R.id.deleteStableButton)?.visibility = View.VISIBLE
        }

        // The leaderboard button is always hidden here, whatever hideLeaderboardButton holds.
        requireView().findViewById<Button>(R.id.viewLeaderboardButton)?.visibility = View.GONE

        // "!= false" treats a null result as true. Edit therefore shows when the stable is
        // editable, when it is started and a scratched runner can be replaced, or when there is no
        // stable.
        if (this.stable?.isEditable() != false ||this.stable?.isStartedAndCanReplaceScratch() != false) {

            requireView().findViewById<Button>(R.id.editStableButton)?.visibility=View.VISIBLE
            val params2 = (requireView().findViewById<Button>(R.id.deleteStableButton)?.layoutParams as? LinearLayout.LayoutParams)
            params2?.setMargins((resources.getDimension(R.dimen.view_spacing_extra_small).toInt()),0,0,0)
            requireView().findViewById<Button>(R.id.deleteStableButton)?.layoutParams =params2
        }else{
            requireView().findViewById<Button>(R.id.editStableButton)?.visibility=View.GONE
            val params3 = (requireView().findViewById<Button>(R.id.deleteStableButton)?.layoutParams as? LinearLayout.LayoutParams)
            params3?.setMargins((resources.getDimension(R.dimen.view_spacing_extra_small).toInt()),0,0,0)
            requireView().findViewById<Button>(R.id.deleteStableButton)?.layoutParams =params3
        }

        val rank =  this.stable?.rank
        var score =  this.stable?.score
        if (this.stable != null && rank != null && score != null) {
            // For example, 22 gives "22nd", while 112 falls in the 11–13 case and gives "112th".
            val rankString = ordinalString(rank)
            val roundedScore = round(score, 2)
            // The owner sees "You are in 3rd place with 12.35 pts." (or "finished in" once the
            // game is FINISHED); anyone else sees "3rd place with 12.35 pts.".
            var text = if (this.stable!!.isOwnedByLoggedInUser())
            {
                val isFinished =  (this.stable!!.game_obj?.state == Game.State.FINISHED)
                var status = "You "

                if (isFinished) {
                    status += "finished in "
                }
                else {
                    status += "are in "
                }

                status + rankString + " place with " + roundedScore + " pts."
            }
            else {
                rankString + " place with " + roundedScore + " pts."
            }

            requireView().findViewById<TextView>(R.id.rankLabel)?.text = text

        }
        else{
            // Without a rank and a score the label is hidden, even for a started game where it was
            // just made visible.
            requireView().findViewById<TextView>(R.id.rankLabel)?.visibility=View.GONE
        }

        //"5/5"
        requireView().findViewById<TextView>(R.id.selectedCount)?.text =
            this.stable?.getRunnerCount().toString()+"/"+(this.stable?.game_obj?.runner_limit?:DEFAULT_RUNNER_LIMIT)

        // Both money values use the no-decimal currency format.
        requireView().findViewById<TextView>(R.id.salaryRemaining)?.text = CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(this.stable?.remainingSalary())
        requireView().findViewById<TextView>(R.id.averageHorseCost)?.text = CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(this.stable?.averageSalaryPerHorse())

        this.updateStableRunners()
    }

    /**
     * Clears both columns and fills them with numberOfRunners slots: the first half on the left
     * and the rest on the right. With 5 slots, 2 go left and 3 go right. A slot can draw more than
     * one runner, or nothing once the runners run out, so a column can end up with fewer
     * containers than slots.
     */
    fun updateStableRunners() {

        this.requireView().findViewById<LinearLayout>(R.id.leftStableStackView)?.removeAllViews()
        this.requireView().findViewById<LinearLayout>(R.id.rightStableStackView)?.removeAllViews()
        // Without runnerObjects, the sorted list from the previous pass is kept.
        this.stable?.runnerObjects?.let { sortedRunners = Runner.sort(it, Runner.Companion.SortOptions.standard, true, false) }


        val numRunners = this.stable?.game_obj?.numberOfRunners() ?: 0
        runnerIndex = 0


        for (i in 0 until numRunners / 2) {
            val runnerView = this.viewForRunnerIndex()
            runnerView?.let {
                this.requireView().findViewById<LinearLayout>(R.id.leftStableStackView)?.addView(it)
            }
        }

        for (i in numRunners / 2 until numRunners) {
            val runnerView = this.viewForRunnerIndex()
            runnerView?.let {
                this.requireView().findViewById<LinearLayout>(R.id.rightStableStackView)?.addView(it)
            }
        }
    }

    /**
     * Builds one vertical container holding the runner at runnerIndex plus any paired teammates.
     * It returns null once runnerIndex reaches the size of runners, or when there is no stable,
     * because the count is then -1.
     */
    fun viewForRunnerIndex(): View? {

        val actualRunnerCount = this.stable?.runners?.size ?: -1
        if (actualRunnerCount <= runnerIndex) {
            Log.i("heerere","dknfwkjn")
            //we might be at a place beyond the consistency of the entries. Just break out for now
            return null
        }

        var runnerContainer: LinearLayout? = null
        val runner = sortedRunners?.get(runnerIndex)
        if (runner != null) {

            runnerContainer = LinearLayout(requireContext())
            runnerContainer!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            runnerContainer!!.orientation = LinearLayout.VERTICAL
            val params = runnerContainer!!.layoutParams as LinearLayout.LayoutParams
            // The same spacing is applied on the left, top and right, with none at the bottom.
            val eightDps = (resources.getDimension(R.dimen.view_spacing_extra_small).toInt())
            params.setMargins(eightDps,eightDps,eightDps,0)
            runnerContainer!!.setLayoutParams(params)

            // Advanced before teammates are added, so the next slot starts after the main runner
            // and its teammates.
            runnerIndex++

            val owningRunnerView = StableRunnerView(this.requireView(), this.requireContext(), runner, this.stable!!)
            runnerContainer!!.addView(owningRunnerView)

            // Teammates are looked up in the unsorted runnerObjects and drawn in the same
            // container, and each one uses up a slot.
            for (teammate in runner.pairedEntriesIn(this.stable!!.runnerObjects!!.toList())) {
                val teammateView = StableRunnerView(this.requireView(), this.requireContext(), teammate, this.stable!!)
                runnerIndex++
                runnerContainer!!.addView(teammateView)
            }

            // A tap anywhere in the container opens details for the main runner only.
            runnerContainer?.setOnClickListener {
                show(activity as MainActivity,
                    HorseDetailsFragment.newInstance(
                        runner,
                        this.stable,sortedRunners, null
                    ), null
                )
            }
        }

        return runnerContainer

    }

    /**
     * Values ending in 11, 12 or 13 always take "th"; all others use their last digit.
     */
    private fun ordinalString(value : Int) : String {

        val mod100 = value % 100
        if (mod100 >= 11 && mod100 <= 13)
            return value.toString() + "th"

        val mod10 = mod100 % 10
        val suffix = when (mod10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }

        return value.toString() + suffix
    }

    /**
     * Scales by 10 to the power of precision and uses rint, which rounds halves to even. For
     * example, 0.125 at precision 2 becomes 12.5, rounds to 12, and gives 0.12.
     */
    private fun round(value: Float, precision: Int): Double {
        var scale = 1.0
        for (i in 0 until precision)
            scale *= 10.0
        return Math.rint(value.toDouble() * scale) / scale
    }

    /**
     * Pads a single digit: 7 gives "07", while 12 stays "12".
     */
    private fun addLeadingZero(minute: Int): String
    {
        var stringMinute = minute.toString()
        if (minute < 10)
        {
            stringMinute = "0" + minute
        }

        return stringMinute
    }

    /**
     * The edit dialog gets the stable as it is now; it is shown through the same show helper as
     * the details screen.
     */
    private fun showEditStables(stable: Stable?) {
        val editFragment = EditStablesDialogFragment.newInstance(stable)
        show(activity as MainActivity, editFragment, null)
    }


    companion object {

        /**
         * The keys written here are the ones onAttach reads back; the stable must be Serializable
         * to go into the Bundle.
         */
        fun newInstance(stable: Stable?, stableName: String? = null) : StablesFragment {
            val fragment = StablesFragment()
            val args = Bundle()
            args.putSerializable("stable", stable)
            args.putString("stable_name", stableName)
            fragment.arguments = args
            return fragment
        }
    }
}
