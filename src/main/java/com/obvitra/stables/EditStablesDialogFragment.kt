/*
 * Full-screen editor for the one Stable passed in its arguments. It lists the stable's sorted
 * runners followed by empty slots and shows game details, a post-time countdown and salary stats.
 * From here the user adds runners through a racecard dialog, removes runners or coupled entries,
 * submits the stable or deletes it. Each edit changes the stable's runner ids in place, rebuilds
 * localRunnerObjs for the adapter and sets hasChange. EditStablesPresenter performs the network
 * calls and reports back through dismiss, showError and onStableDeleted.
 */
package com.obvitra.stables

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import com.obvitra.CommonUIUtils
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.UpdateUsersStables
import com.obvitra.common.AMPLITUDE_MY_STABLE_REMOVED_SCRATCHED_RUNNER
import com.obvitra.common.AMPLITUDE_MY_STABLE_SUBMITTED_STABLE
import com.obvitra.common.AMPLITUDE_STABLE_ADD_HORSE
import com.obvitra.common.AMPLITUDE_STABLE_REMOVE_HORSE
import com.obvitra.common.AMPLITUDE_STABLE_VIEW_RACE_CARD
import com.obvitra.common.ActivityUtils
import com.obvitra.common.StringUtils
import com.obvitra.common.components.CustomConfirmDialog
import com.obvitra.common.components.DialogResponseListener
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.components.AddRunnerListener
import com.obvitra.stables.components.EditStablesListAdapter
import com.obvitra.stables.components.OnRunnerSelected
import com.obvitra.stables.components.RemoveRunnerListener
import com.obvitra.stables.components.RunnerSelectListener
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.UserController
import org.greenrobot.eventbus.EventBus
import org.joda.time.Days
import org.joda.time.LocalDateTime
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.max

val DEFAULT_SALARY = 50000
/**
 * Runner limit used when the stable's game gives none; with 3 runners the stats line then reads "3
 * / 10".
 */
val DEFAULT_RUNNER_LIMIT = 10

class EditStablesDialogFragment : FullscreenFragment(),
        AddRunnerListener, RemoveRunnerListener, OnRunnerAddedListener, DialogResponseListener, RunnerSelectListener {

    /**
     * Read from the arguments in onAttach. When it is null the list stays empty and the text
     * fields are blank or show their fallbacks.
     */
    private var stable: Stable? = null

    /**
     * Adapter data: the stable's runners in sorted order, then one null per empty slot. Each
     * rebuild replaces the list with a new one, so it must be handed to the adapter again through
     * setRunners.
     */
    private var localRunnerObjs = ArrayList<Runner?>()

    /**
     * True after any add or remove since the last submit, delete or confirmed discard. It decides
     * whether dismiss asks first and whether submit can be enabled.
     */
    private var hasChange = false

    private val editStablesPresenter = EditStablesPresenter(this)

    /**
     * Both confirm dialogs report to this fragment. Confirming this one discards edits and closes;
     * confirming the next one deletes the stable.
     */
    private var confirmCancelDialog: CustomConfirmDialog? = null
    private var confirmCancelStableDialog: CustomConfirmDialog? = null
    private var editStablesListAdapter: EditStablesListAdapter? = null
    /**
     * Created on first use and reused afterwards, so its current runners and selectable flag are
     * refreshed each time it is shown again.
     */
    private var racecardDialogFragment: RacecardDialogFragment? = null

    companion object {

        /**
         * The stable must be Serializable; onAttach reads it back under the same "stable" key.
         */
        fun newInstance(stable: Stable?): EditStablesDialogFragment {
            return EditStablesDialogFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable("stable", stable)
                arguments = bundle
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        arguments?.get("stable")?.let {
            stable = it as Stable
        }
    }

    /**
     * The list is built before the adapter because the adapter is handed localRunnerObjs directly.
     * Stats and the submit button are set in onResume, once the fragment's view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_edit_stable_dialog, container, false)

        setupLocalRunnerObjects()

        confirmCancelDialog = CustomConfirmDialog(activity as Activity, R.layout.dialog_edit_stable_confirm_cancel, R.id.cancel_changes_btn_confirm, R.id.continue_editing_btn, this)
        confirmCancelStableDialog = CustomConfirmDialog(activity as Activity, R.layout.dialog_cancel_stable_confirm, R.id.cancel_changes_btn_confirm, R.id.continue_editing_btn, this)

        editStablesListAdapter = EditStablesListAdapter(localRunnerObjs, stable).apply {
            addRunnerListener = this@EditStablesDialogFragment
            removeRunnerListener = this@EditStablesDialogFragment
            runnerSelectListener = this@EditStablesDialogFragment
        }
        val mLayoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.runners_list).apply {
            setHasFixedSize(true)
            layoutManager = mLayoutManager
            adapter = editStablesListAdapter
        }

        view.findViewById<Button>(R.id.discard_stable_btn)?.setOnClickListener {
            confirmCancelStableDialog?.show()
        }

        view.findViewById<TextView>(R.id.track_name)?.text = stable?.game_obj?.track?.name

        view.findViewById<TextView>(R.id.game_name)?.text = stable?.game_obj?.name

        val df = SimpleDateFormat("hh:mm a", Locale.US)
        // Formats the post time like "07:30 PM" in the US locale, or shows "unknown" when the
        // game, the first race or its post date is missing.
        val postTime = stable?.game_obj?.firstRace?.postDate()?.let { df.format(it) } ?: "unknown"
        view.findViewById<TextView>(R.id.post_time_txt)?.text = activity?.resources?.getString(R.string.post_time_txt, postTime)

        val numActiveStables = stable?.game_obj?.stable_count
        // The countdown is shown only for games not yet started. With at least 24 hours left it
        // shows calendar days between today's midnight and the post day's midnight: from 23:00
        // today to 01:00 the day after tomorrow is 26 hours but 2 days. With less than a day but
        // still positive it starts a live timer; otherwise the text is left as it is.
        if (stable?.game_obj?.started != true) {
            stable?.game_obj?.racecard_obj?.firstRace?.getTimeUntilPost()?.let { timeUntilPost ->

                Log.i("MyActivity", "Payload was missing")
                if (timeUntilPost.toDuration().standardDays > 0) {
                    val firstPostDate = stable?.game_obj?.racecard_obj?.firstRace?.postDate(stable?.game_obj?.racecard_obj?.race_date)
                    val postDay = LocalDateTime(firstPostDate).withTime(0, 0, 0, 0)
                    val now = LocalDateTime(Date()).withTime(0, 0, 0, 0)
                    val numDays = Days.daysBetween(now, postDay)
                    view.findViewById<TextView>(R.id.post_time_countdown_txt)?.text = StringUtils.getPluralString(
                        context,
                        R.plurals.post_time_countdown_num_days_txt,
                        numDays.days
                    )
                } else if (timeUntilPost.toDurationMillis() > 0) {
                    ActivityUtils.postTimeCountDownTimer(
                            timeUntilPost,
                            view.findViewById(R.id.post_time_countdown_txt),
                            object : ActivityUtils.PostTimeCountdownTimerExpiredListener {
                                override fun onPostTimeCountdownTimerExpired() {
                                    // When the countdown expires the editor closes after 2 seconds
                                    // through dismiss, which still prompts first if there are
                                    // unsaved edits.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        dismiss()
                                    }, 2000)
                                }
                            })
                }
            }
        }

        view.findViewById<TextView>(R.id.active_stables_count)?.text = activity?.resources?.getString(R.string.active_stables_count_txt, numActiveStables)

        view.findViewById<TextView>(R.id.game_entry_fee)?.text = activity?.resources?.getString(R.string.game_entry_fee_txt, getEntryFeeTxt())

        view.findViewById<Button>(R.id.submit_stable_btn)?.setOnClickListener {
            submitStable()
        }

        view.findViewById<Button>(R.id.view_racecard_btn)?.setOnClickListener {
            showRacecardDialog(false)
        }

        initViewRacecardBtn()

        return view
    }

    /**
     * Tells the shared UserController that a stable is being edited; dismiss clears the flag only
     * when it really closes.
     */
    override fun onStart() {
        super.onStart()

        UserController.getInstance().isEditingStable = true
    }

    /**
     * Rebuilds the list from the stable each time the fragment resumes, then refreshes the stats
     * and the submit button now that the view exists.
     */
    override fun onResume() {
        super.onResume()

        setupLocalRunnerObjects()
        editStablesListAdapter?.setRunners(localRunnerObjs)
        initStableStats()
        initSubmitBtn()
    }

    /**
     * Opens horse details over the hosting MainActivity, which must be a MainActivity. That screen
     * can report a selection through the given listener.
     */
    override fun onRunnerSelected(runner: Runner?, runnersList: List<Runner>?, onRunnerSelectedListener: OnRunnerSelected?) {
        show(activity as MainActivity, HorseDetailsFragment.newInstance(runner, stable, runnersList, onRunnerSelectedListener), null)
    }

    override fun onAddRunner() {
        showRacecardDialog()
    }

    /**
     * Only a real removal of the runner's id marks a change and refreshes the list, stats and
     * buttons; otherwise a toast is shown.
     */
    override fun onRemoveRunner(runner: Runner) {

        var removed = false

        stable?.runners?.let {
            // runner.id must be non-null, or the !! throws.
            if (it.remove(runner.id!!)) {
                removed = true
            }
        }

        if (removed) {

            setupLocalRunnerObjects()
            editStablesListAdapter?.setRunners(localRunnerObjs)
            hasChange = true
            initStableStats()
            initSubmitBtn()
        } else {
            showError("Unable to remove runner")
        }

        Amplitude.getInstance().logEvent(AMPLITUDE_STABLE_REMOVE_HORSE)

        if (runner.scratched) {
            Amplitude.getInstance().logEvent(AMPLITUDE_MY_STABLE_REMOVED_SCRATCHED_RUNNER)
        }
    }

    /**
     * Removes every entry coupled with runner, found among a copy of the stable's runner objects,
     * and then runner itself. The first coupled id that cannot be removed stops the method with an
     * error toast.
     */
    override fun onRemoveCoupledRunners(runner: Runner) {

        val runnersObjs = ArrayList(stable?.runnerObjects ?: arrayListOf())

        runner.pairedEntriesIn(runnersObjs).forEach { coupledRunner ->

            var removed = false

            stable?.runners?.let {
                if (it.remove(coupledRunner.id!!)) {
                    removed = true
                }
            }

            if (!removed) {
                showError("Unable to remove runner")
                return
            }
        }

        // After all coupled runners are removed, remove the chosen Runner

        var removed = false

        stable?.runners?.let {
            if (it.remove(runner.id!!)) {
                removed = true
            }
        }

        if (removed) {

            setupLocalRunnerObjects()
            editStablesListAdapter?.setRunners(localRunnerObjs)
            hasChange = true
            initStableStats()
            initSubmitBtn()
        } else {
            showError("Unable to remove runner")
        }

        Amplitude.getInstance().logEvent(AMPLITUDE_STABLE_REMOVE_HORSE)

        if (runner.scratched) {
            Amplitude.getInstance().logEvent(AMPLITUDE_MY_STABLE_REMOVED_SCRATCHED_RUNNER)
        }
    }

    /**
     * Called by the racecard dialog, which has this fragment as its listener, after a runner was
     * added to the stable.
     */
    override fun onRunnerAdded() {

        setupLocalRunnerObjects()
        editStablesListAdapter?.setRunners(localRunnerObjs)
        hasChange = true
        initStableStats()

        Amplitude.getInstance().logEvent(AMPLITUDE_STABLE_ADD_HORSE)
    }

    /**
     * Both dialogs report here, so the one currently showing decides the action, and the delete
     * dialog is checked first. Cancelling the discard prompt just hides it and editing continues.
     */
    override fun onDialogCancel() {

        if (confirmCancelStableDialog?.isShowing == true) {
            confirmCancelStableDialog?.dismiss()
        } else if (confirmCancelDialog?.isShowing == true) {
            showCancelConfirmDialog(false)
        }
    }

    /**
     * Confirming delete starts the server delete and leaves its dialog open until onStableDeleted
     * closes it. Confirming discard clears hasChange first so that the following dismiss closes
     * instead of prompting again.
     */
    override fun onDialogConfirm() {

        if (confirmCancelStableDialog?.isShowing == true) {
            editStablesPresenter.deleteStable(stable?.id)
        } else if (confirmCancelDialog?.isShowing == true) {
            hasChange = false
            dismiss()
        }
    }

    /**
     * Overridden so that unsaved edits prompt first. With hasChange true it only shows the discard
     * dialog; otherwise it hides that dialog, clears the editing flag and really closes. Calls
     * made once the fragment is no longer added, such as late presenter callbacks or the
     * countdown's delayed dismiss, are ignored.
     */
    override fun dismiss() {
        if (!isAdded) {
            return
        }

        if (hasChange) {
            showCancelConfirmDialog(true)
        } else {
            showCancelConfirmDialog(false)

            UserController.getInstance().isEditingStable = false
            super.dismiss()
        }
    }

    /**
     * hasChange is cleared before the request, so the presenter's success path can call dismiss
     * and close without a prompt. The analytics event is sent when the button is tapped, not when
     * the submit succeeds.
     */
    fun submitStable() {

        hasChange = false
        stable?.is_submitted = true

        editStablesPresenter.submitStableForUser(stable)

        val eventProperties = JSONObject()
        eventProperties.put("ContestID", stable?.game_id)
        eventProperties.put("StableID", stable?.id)
        eventProperties.put("AvgSalary", stable?.averageSalaryPerHorse())
        Amplitude.getInstance().logEvent(AMPLITUDE_MY_STABLE_SUBMITTED_STABLE, eventProperties)
    }

    /**
     * Called by the presenter after a successful delete. Clearing hasChange lets dismiss close
     * instead of prompting, and the posted event tells subscribers on the default bus that the
     * user's stables changed.
     */
    fun onStableDeleted() {

        hasChange = false
        confirmCancelStableDialog?.dismiss()
        dismiss()
        EventBus.getDefault().post(UpdateUsersStables())
    }

    // region Helpers

    private fun showRacecardDialog(isSelectable: Boolean = true) {

        // An existing racecard dialog that is already visible is left alone, and a hidden one is
        // refreshed and shown again. Only the first creation sets this fragment as the
        // runner-added listener. The analytics event is logged in every case.
        racecardDialogFragment?.let {
            if (!it.isVisible) {
                it.setCurrentRunners(ArrayList(localRunnerObjs.filterNotNull()))
                it.isSelectable = isSelectable

                show(activity as MainActivity, it, null)
            }
        } ?: run {
            racecardDialogFragment = RacecardDialogFragment.newInstance(stable, ArrayList(localRunnerObjs.filterNotNull()))
            racecardDialogFragment?.isSelectable = isSelectable
            racecardDialogFragment?.onRunnerAddedListener = this

            show(activity as MainActivity, racecardDialogFragment!!, null)
        }

        Amplitude.getInstance().logEvent(AMPLITUDE_STABLE_VIEW_RACE_CARD)
    }

    /**
     * When the stable has no runner objects the previous list is kept. Otherwise, 3 runners and
     * numberOfEmptyRunners of 7 give a 10-item list: the 3 sorted runners, then 7 nulls that the
     * adapter shows as empty slots.
     */
    private fun setupLocalRunnerObjects() {

        val maxRunnerCount: Int = stable?.game_obj?.runner_limit ?: DEFAULT_RUNNER_LIMIT
        val numRequiredItems: Int = max(maxRunnerCount, (stable?.runnerObjects?.size ?: 0) + 1)

        stable?.runnerObjects?.let { runners ->
            localRunnerObjs = ArrayList()
            val sortedRunners = Runner.sort(runners, Runner.Companion.SortOptions.standard, true, false)

            sortedRunners.forEach {
                localRunnerObjs.add(it)
            }

            // empty placeholders for the remaining runner slots
            stable?.numberOfEmptyRunners()?.let {
                repeat(it) {
                    localRunnerObjs.add(null)
                }
            }
        }
    }

    /**
     * Fills three stat fields: selected count over the limit, remaining salary, and a third field
     * whose label and value switch on isValid. A valid stable shows average salary per horse; any
     * other shows remaining salary per horse. It uses the fragment's view, so it does nothing
     * before onCreateView has returned.
     */
    private fun initStableStats() {
        val maxRunnerCount = stable?.game_obj?.runner_limit ?: DEFAULT_RUNNER_LIMIT
        val numRunners = getNumSelectedHorses()

        view?.findViewById<TextView>(R.id.stats_txt_1)?.text = "$numRunners / $maxRunnerCount"

        view?.findViewById<TextView>(R.id.stats_txt_2)?.text = CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(stable?.remainingSalary())

        if (stable?.isValid() == true) {
            view?.findViewById<TextView>(R.id.stats_txt_3_label)?.text = activity?.resources?.getString(R.string.stats_3_label_avg_per_horse)
            view?.findViewById<TextView>(R.id.stats_txt_3)?.text = CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(stable?.averageSalaryPerHorse())
        } else {
            view?.findViewById<TextView>(R.id.stats_txt_3_label)?.text = activity?.resources?.getString(R.string.stats_3_label_remaining_per_horse)
            view?.findViewById<TextView>(R.id.stats_txt_3)?.text = CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(stable?.remainingSalaryPerHorse())
        }
    }

    /**
     * The view-racecard button is visible only for a complete stable.
     */
    private fun initViewRacecardBtn() {

        view?.findViewById<Button>(R.id.view_racecard_btn)?.visibility = if (stable?.isComplete() == true) View.VISIBLE else View.GONE
    }

    private fun getNumSelectedHorses(): Int {
        return stable?.getRunnerCount() ?: 0
    }

    private fun getSalarySumOfHorses(): Double {
        return stable?.runnerSalaryTotal() ?: 0.0
    }

    /**
     * Returns "FREE" when the game has no entry fee or a fee of 0 or less, and otherwise the fee
     * run through the currency formatter.
     */
    private fun getEntryFeeTxt(): String {
        val game = stable?.game_obj
        var entryFeeTxt = "Free".toUpperCase()

        game?.entry_fee?.let {
            if (it > 0) {
                entryFeeTxt = CommonUIUtils.CURRENCY_FORMATTER.format(it)
            }
        }

        return entryFeeTxt
    }

    /**
     * For an editable stable, submit is enabled only with unsaved edits on a complete stable, and
     * exactly one of submit and discard is visible: submit when enabled, discard otherwise. A
     * stable that isn't editable only gets submit disabled, and the visibility stays as it was.
     * requireView throws without a view, so this must run after onCreateView.
     */
    private fun initSubmitBtn() {

        val isEditable = stable?.isEditable()

        Log.e("----editable----", isEditable.toString())
        if (isEditable == true) {

            view?.findViewById<Button>(R.id.submit_stable_btn)?.isEnabled = hasChange && stable?.isComplete() == true

            if (requireView().findViewById<Button>(R.id.submit_stable_btn)?.isEnabled == true) {
                requireView().findViewById<Button>(R.id.submit_stable_btn).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.discard_stable_btn).visibility = View.GONE
            } else {
                requireView().findViewById<Button>(R.id.submit_stable_btn).visibility = View.GONE
                requireView().findViewById<Button>(R.id.discard_stable_btn).visibility = View.VISIBLE
            }
        } else {
            view?.findViewById<Button>(R.id.submit_stable_btn)?.isEnabled = false
        }

        initViewRacecardBtn()
    }

    /**
     * Also used by the presenter to report a failed submit.
     */
    fun showError(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Toggles only the discard prompt; the discard button shows the delete dialog directly.
     */
    fun showCancelConfirmDialog(show: Boolean) {
        if (show) {
            confirmCancelDialog?.show()
        } else {
            confirmCancelDialog?.dismiss()
        }
    }

    // endregion
}
