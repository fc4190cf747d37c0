/*
 * Shows a full-screen list of the runners on a stable's game racecard, where the user can sort
 * them, filter them by race and open a horse to add it to the stable. The stable and current
 * runners arrive through arguments. onCreateView then takes the game and racecard from the stable,
 * fills the header stats, wires two spinners and a direction toggle, and may start a post-time
 * countdown. Each spinner choice or toggle rebuilds the adapter sections through setupRunnersList,
 * which reads the shared sort-type, race-filter and direction fields. Adding a runner changes the
 * stable's runner collection, notifies onRunnerAddedListener and dismisses the dialog.
 */
package com.obvitra.stables

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude
import com.obvitra.CommonUIUtils
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.common.AMPLITUDE_RACECARD_FILTER_RACES
import com.obvitra.common.AMPLITUDE_RACECARD_SORT_RUNNERS_NAME
import com.obvitra.common.AMPLITUDE_RACECARD_SORT_RUNNERS_SALARY
import com.obvitra.common.ActivityUtils
import com.obvitra.common.StringUtils
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.racecards.data.models.Runner
import com.obvitra.stables.components.OnRunnerSelected
import com.obvitra.stables.components.RacecardSection
import com.obvitra.stables.components.RacecardSectionNoHeader
import com.obvitra.stables.data.models.Stable

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.util.Date

import org.joda.time.Days
import org.joda.time.LocalDateTime

/**
 * Position of the "ALL" entry in the race spinner. Race entries follow as 1..n, so any other
 * spinner position equals the race_number it filters on.
 */
const val SORT_RACE_ALL = 0

class RacecardDialogFragment : FullscreenFragment(), OnRunnerSelected, AdapterView.OnItemSelectedListener {
    /**
     * Called after runners are added to the stable and just before the dialog dismisses itself.
     */
    var onRunnerAddedListener: OnRunnerAddedListener? = null

    private var stable: Stable? = null
    private var racecard: Racecard? = null
    private var game: Game? = null

    /**
     * Zero means every race; any other value is a race_number, taken straight from the race
     * spinner position.
     */
    private var curSortOptionRace = SORT_RACE_ALL
    /**
     * The same list object is handed to every section that setupRunnersList builds;
     * setCurrentRunners refills it in place rather than replacing it.
     */
    private var curRunners = arrayListOf<Runner>()

    private var runnerListAdapter: SectionedRecyclerViewAdapter? = null
    private var curSortOptionType = Runner.Companion.SortOptions.standard
    /**
     * onItemSelected indexes this array by sort-type spinner position, so its order must line up
     * with the entries of R.array.racecard_sort_types.
     */
    private var sortOptions = arrayOf(Runner.Companion.SortOptions.standard, Runner.Companion.SortOptions.salary, Runner.Companion.SortOptions.alphabetical)
    private var sortDirAsc = true
    /**
     * Read on each rebuild of the list and passed to every section, so a change shows up from the
     * next rebuild on.
     */
    var isSelectable = true

    companion object {
        /**
         * Both values go into the arguments bundle as Serializable, so they can be read back in
         * onAttach when the fragment is recreated.
         */
        fun newInstance(stable: Stable?, curRunners: ArrayList<Runner>): RacecardDialogFragment {
            val fragment = RacecardDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable("stable", stable)
            bundle.putSerializable("curRunners", curRunners)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Reading the arguments here sets stable and curRunners before onCreateView uses them; each
     * missing key leaves its field's default.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            it["stable"]?.let {
                stable = it as Stable
            }

            it["curRunners"]?.let {
                curRunners = it as ArrayList<Runner>
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_racecard_dialog, container, false)
        // Game and racecard come only from the stable. Without a stable both stay null, and the
        // list and race spinner show no races.
        game = stable?.game_obj
        racecard = game?.racecard_obj

        view.findViewById<TextView>(R.id.track_name)?.text = racecard?.track?.name

        runnerListAdapter = SectionedRecyclerViewAdapter()
        // The adapter is filled before the RecyclerView is given it, so the first layout already
        // has sections.
        setupRunnersList()

        val layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.runners_list)?.run {
            recycledViewPool.setMaxRecycledViews(0, 50)
            this.layoutManager = layoutManager
            adapter = runnerListAdapter
        }
        //selected horses
        val maxRunners = stable?.game_obj?.runner_limit ?: DEFAULT_RUNNER_LIMIT
        // Shows selected count over limit, for example 3 selected with a limit of 6 gives "3 / 6".
        view.findViewById<TextView>(R.id.stats_txt_1)?.text = "${getNumSelectedHorses()} / $maxRunners"

        //remaining salary
        val maxSalary = stable?.game_obj?.salary_cap ?: DEFAULT_SALARY
        // With no stable, the full cap is shown as remaining, in total and per horse.
        val remainingSalary = stable?.remainingSalary() ?: maxSalary
        view.findViewById<TextView>(R.id.stats_txt_2)?.text = CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(remainingSalary)

        //average or remaining salary per horse in stat 3 box
        if (stable != null && stable!!.isValid()) {
            // A stable that passes isValid shows the average salary per horse; otherwise the box
            // is relabelled and shows remaining salary per horse.
            view.findViewById<TextView>(R.id.stats_txt_3_label)?.text = activity?.resources?.getString(R.string.stats_3_label_avg_per_horse)
            view.findViewById<TextView>(R.id.stats_txt_3)?.text = CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(stable!!.averageSalaryPerHorse())
        } else {
            view.findViewById<TextView>(R.id.stats_txt_3_label)?.text = activity?.resources?.getString(R.string.stats_3_label_remaining_per_horse)
            view.findViewById<TextView>(R.id.stats_txt_3).text =
                CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(stable?.remainingSalaryPerHorse() ?: maxSalary)
        }

        //sort types
        ArrayAdapter(
            context!!,
            R.layout.list_item_racecard_sort_type,
            context?.resources?.getStringArray(R.array.racecard_sort_types) ?: arrayOf()
        ).also {
            it.setDropDownViewResource(R.layout.list_item_dropdown_sort)
            // Spinner positions map onto sortOptions, so changing this dropdown changes
            // curSortOptionType and rebuilds the list.
            view.findViewById<AppCompatSpinner>(R.id.sorting_type).onItemSelectedListener = this@RacecardDialogFragment
            view.findViewById<AppCompatSpinner>(R.id.sorting_type).adapter = it
        }

        //races
        val sortingRaces = ArrayList<String>()
        // With 3 races the entries are ALL, 1, 2, 3, so choosing position 2 filters to race_number
        // 2.
        sortingRaces.add("ALL")
        racecard?.races?.size?.let { numRaces ->
            for (race in 1..numRaces) {
                sortingRaces.add("$race")
            }
        }

        ArrayAdapter(
            context!!,
            R.layout.list_item_racecard_sort_race,
            sortingRaces
        ).also {
            it.setDropDownViewResource(R.layout.list_item_dropdown_sort)
            view.findViewById<AppCompatSpinner>(R.id.sorting_races).onItemSelectedListener = this
            view.findViewById<AppCompatSpinner>(R.id.sorting_races).adapter = it
        }
        //sort direction toggle
        view.findViewById<LinearLayout>(R.id.sort_direction)?.setOnClickListener {
            toggleSortDirection()
        }

        // With no next race or no post time, the method returns early and leaves the countdown
        // text as inflated.
        val postTime = stable?.game_obj?.racecard_obj?.nextRace?.getTimeUntilPost()

        if (postTime == null) return view

        // At least one full day out, the text shows calendar days. Both times are cut to midnight,
        // so a post at 01:00 two days ahead counts as 2 even when fewer than 48 hours remain.
        if (postTime.toDuration().standardDays > 0) {
            val postDate = stable?.game_obj?.racecard_obj?.nextRace?.postDate(stable?.game_obj?.racecard_obj?.race_date)

            val localPostDate = LocalDateTime(postDate).withTime(0, 0, 0, 0)
            val currentLocalDate = LocalDateTime(Date()).withTime(0, 0, 0, 0)
            val days: Int = Days.daysBetween(currentLocalDate, localPostDate).days

            view.findViewById<TextView>(R.id.post_time_countdown_txt)?.text =
                StringUtils.getPluralString(context, R.plurals.post_time_countdown_num_days_txt, days)
        } else {
            val postTimeInMillis = postTime.toDurationMillis()

            // A live countdown runs only for a positive remaining time; when it expires the dialog
            // closes.
            if (postTimeInMillis > 0) {
                ActivityUtils.postTimeCountDownTimer(postTime, view.findViewById(R.id.post_time_countdown_txt), object : ActivityUtils.PostTimeCountdownTimerExpiredListener {
                    override fun onPostTimeCountdownTimerExpired() {
                        dismiss()
                    }
                })
            }
        }

        return view
    }


    //go to that horses details screen
    override fun onRunnerSelected(runner: Runner?, runnersList: List<Runner>?, onRunnerSelectedListener: OnRunnerSelected?) {
        show(
            activity as MainActivity,
            HorseDetailsFragment.newInstance(runner, stable, runnersList, onRunnerSelectedListener),
            null
        )
    }

    override fun onRunnerAdded(runner: Runner?) {
        Log.e("===addedrunner===","addedrunner")
        // When the stable has a runner collection, a null runner or runner id throws here. With no
        // stable, the argument is never evaluated and nothing is added.
        stable?.runners?.add(runner?.id!!)           //add runner to team
        onRunnerAddedListener?.onRunnerAdded()
        dismiss()                               //go back to the stable
    }

    override fun onCoupledRunnerAdded(runner: Runner, pairedRunners: List<Runner>) {
        Log.e("=nCoupledRunnerAdded=","onCoupledRunnerAdded")
        // The chosen runner and each of its paired runners are added by id, then the listener is
        // told once.
        stable?.runners?.add(runner.id!!)
        //add the paired ones to the set too
        for (pairedRunner in pairedRunners) {
            stable?.runners?.add(pairedRunner.id!!)
        }

        onRunnerAddedListener?.onRunnerAdded()
        dismiss()
    }

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Spinners are told apart by view id; any other spinner counts as the race filter and its
        // position becomes the race number.
        if (adapterView?.id == R.id.sorting_type) {
            curSortOptionType = sortOptions[position]
            if(curSortOptionType == Runner.Companion.SortOptions.alphabetical){
                Amplitude.getInstance().logEvent(AMPLITUDE_RACECARD_SORT_RUNNERS_NAME)
            }else if(curSortOptionType == Runner.Companion.SortOptions.salary){
                Amplitude.getInstance().logEvent(AMPLITUDE_RACECARD_SORT_RUNNERS_SALARY)
            }
        } else {
            curSortOptionRace = position
            Amplitude.getInstance().logEvent(AMPLITUDE_RACECARD_FILTER_RACES)

        }

        setupRunnersList()
    }

    /**
     * Only the contents are replaced. The list is not rebuilt here, so sections show the new
     * runners at the next rebuild.
     */
    fun setCurrentRunners(updatedCurrentRunners : ArrayList<Runner>){
        curRunners.clear()
        for(runner in updatedCurrentRunners){
            curRunners.add(runner)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Ascending shows the down arrow and descending the up arrow, and each press rebuilds the list
     * in the new direction.
     */
    private fun toggleSortDirection() {
        sortDirAsc = !sortDirAsc
        if (sortDirAsc) {
            view!!.findViewById<LinearLayout>(R.id.sort_direction)
                .findViewById<ImageView>(R.id.sort_direction_image)?.background =
                ContextCompat.getDrawable(context!!, R.drawable.arrow_sort_green_down)
        } else {
            view!!.findViewById<LinearLayout>(R.id.sort_direction)
                .findViewById<ImageView>(R.id.sort_direction_image)?.background =
                ContextCompat.getDrawable(context!!, R.drawable.arrow_sort_green_up)
        }

        setupRunnersList()
    }

    /**
     * Rebuilds all sections from scratch. Standard sort makes one headed RacecardSection per race,
     * calling Runner.sort with true and the inverted direction flag. Other sorts make one
     * headerless section over all filtered runners, calling Runner.sort with the direction flag
     * and false.
     */
    private fun setupRunnersList() {
        runnerListAdapter?.removeAllSections()

        if (curSortOptionType == Runner.Companion.SortOptions.standard) {
            //filter races based on the selected race
            var races = racecard?.races
            if (curSortOptionRace != SORT_RACE_ALL) {
                // A race number with no matching race gives an empty list, so no sections are
                // added.
                races = ArrayList(races?.filter { it.race_number == curSortOptionRace } ?: arrayListOf())
            }
            //sort runners based on curSort filter
            if (races != null) {
                for (race in races) {
                    runnerListAdapter?.addSection(
                        RacecardSection(
                            context,
                            race,
                            Runner.sort(
                                ArrayList(racecard?.runners?.filter { it.race_number == race.race_number }
                                    ?: arrayListOf()),
                                curSortOptionType, true, !sortDirAsc
                            ),
                            curRunners,
                            stable?.game_obj?.salary_cap ?: DEFAULT_SALARY,
                            game?.runner_limit ?: DEFAULT_RUNNER_LIMIT,
                            stable,
                            isSelectable
                        ).apply {
                            onRunnerSelectedListener = this@RacecardDialogFragment
                        })
                }
            }
        } else {
            //filter runners based on the selected race
            var runners = racecard?.runners
            if (curSortOptionRace != SORT_RACE_ALL) {
                // Runners are filtered on race_number the same way as races, so a filter with no
                // matches still adds one empty headerless section.
                runners = ArrayList(runners?.filter { it.race_number == curSortOptionRace } ?: arrayListOf())
            }

            runnerListAdapter?.addSection(
                RacecardSectionNoHeader(
                    context,
                    null,
                    Runner.sort(runners ?: arrayListOf(), curSortOptionType, sortDirAsc, false),
                    curRunners,
                    stable?.game_obj?.salary_cap ?: DEFAULT_SALARY,
                    game?.runner_limit ?: DEFAULT_RUNNER_LIMIT,
                    stable,
                    isSelectable
                ).apply {
                    onRunnerSelectedListener = this@RacecardDialogFragment
                })
        }
        // Sections are swapped without per-item notifications, so the whole adapter is refreshed
        // once after the rebuild.
        runnerListAdapter?.notifyDataSetChanged()
    }

    /**
     * Falls back to zero when there is no stable, so the header reads "0 / limit".
     */
    private fun getNumSelectedHorses(): Int {
        return stable?.getRunnerCount() ?: 0
    }

    private fun getSalarySumOfHorses(): Double {
        return stable?.runnerSalaryTotal() ?: 0.0
    }
}
