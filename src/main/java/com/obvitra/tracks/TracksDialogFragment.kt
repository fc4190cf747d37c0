/*
 * Full-screen view of one track's games, filtered to the date picked in a DateFilterComponent.
 * Arguments are unpacked in onAttach, and onStart then configures the date filter and filters the
 * games. On the first start it also loads a games child fragment; on later starts it only restores
 * the saved date and re-filters. The race card button stacks a racecard child fragment above the
 * games one on the child back stack. Picking a new date or pressing back pops that racecard again.
 * The selected date is kept across stop and start by saving it in onStop.
 */
package com.obvitra.tracks

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvitra.R
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.tracks.components.DateFilterComponent
import com.obvitra.tracks.components.DateItemSelectedCallback
import com.obvitra.tracks.data.models.Track
import java.util.Date

class TracksDialogFragment : FullscreenFragment(), DateItemSelectedCallback, View.OnKeyListener {

    private var track: Track? = null
    /**
     * Every game passed in, across all dates; never filtered in place.
     */
    private var games: ArrayList<Game>? = null
    /**
     * Racecard of the first game on the selected date, handed to the racecard screen.
     */
    private var racecard: Racecard? = null
    /**
     * Created once in onStart; later date changes update it in place rather than replacing it.
     */
    private var gamesFragment: TracksGamesFragment? = null
    private var selectedGames: ArrayList<Game>? = null
    private var selectedDate: Date? = null

    companion object {

        /**
         * Values go into the arguments bundle under "track", "games" and "date" and are read back
         * in onAttach.
         */
        fun newInstance(track: Track?, games: ArrayList<Game>?, selectedDate: Date?): TracksDialogFragment {

            val tracksDialogFragment = TracksDialogFragment()
            tracksDialogFragment.arguments = Bundle().apply {
                putSerializable("track", track)
                putSerializable("games", games)
                putSerializable("date", selectedDate)
            }

            return tracksDialogFragment
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A missing or null entry leaves the matching field at null.
        arguments?.let {
            if (it["track"] != null) {
                track = it["track"] as Track
            }
            if (it["games"] != null) {
                games = it["games"] as ArrayList<Game>
            }
            if (it["date"] != null) {
                selectedDate = it["date"] as Date
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_tracks_dialog, container, false).apply {

            findViewById<TextView>(R.id.track_name)?.apply {
                text = track?.name
            }

            // isActivated holds the toggle state: an inactive button activates and opens the
            // racecard, an active one closes it.
            findViewById<Button>(R.id.race_card_btn).setOnClickListener {

                when (it.isActivated) {

                    false -> {

                        it.isActivated = true
                        loadChildFragment(TracksRaceCardFragment.newInstance(racecard))
                    }

                    true -> closeRacecardScreen()
                }
            }

            findViewById<DateFilterComponent>(R.id.date_filter_component)?.apply {
                setDateItemSelectedCallback(this@TracksDialogFragment)
            }

            findViewById<DateFilterComponent>(R.id.date_filter_component)?.apply {
                disableMonthItem(true)
            }

            // The root view must hold focus for onKey to receive the back key.
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener(this@TracksDialogFragment)
        }
    }

    override fun onStart() {
        super.onStart()

        // Dates are set on the filter before disabling, so disabled and inactive states apply to
        // the current set.
        requireView().findViewById<DateFilterComponent>(R.id.date_filter_component)?.apply {
            setDateOnFilters()
        }

        requireView().findViewById<DateFilterComponent>(R.id.date_filter_component)?.apply {
            setDisabledDates(getDisabledDates())
        }

        requireView().findViewById<DateFilterComponent>(R.id.date_filter_component)?.apply {
            disableInactive()
        }

        // Null on the first start, so the first enabled date is chosen; after onStop the saved
        // date is restored instead.
        if (selectedDate == null) {

            requireView().findViewById<DateFilterComponent>(R.id.date_filter_component)?.apply {
                setFirstAvailableDate()
            }

            selectedDate = requireView().findViewById<DateFilterComponent>(R.id.date_filter_component)?.getSelectedDate()
        }
        else {
            requireView().findViewById<DateFilterComponent>(R.id.date_filter_component)?.apply {
                setSelectedDate(selectedDate)
            }
        }

        // compareRaceDates returning 0 is treated as the same race day.
        selectedGames = games?.filter {
            Racecard.compareRaceDates(it.racecard_obj?.race_date, requireView().findViewById<DateFilterComponent>(R.id.date_filter_component)?.getSelectedDate()) == 0
        } as ArrayList<Game>

        racecard = selectedGames?.first()?.racecard_obj

        // Guards against adding a second games fragment when the fragment restarts.
        if (gamesFragment == null) {

            gamesFragment = TracksGamesFragment.newInstance(selectedGames!!)
            loadChildFragment(gamesFragment!!)
        }
    }

    override fun onStop() {
        super.onStop()

        // Saved so the next onStart restores this date rather than jumping to the first available
        // one.
        selectedDate = requireView().findViewById<DateFilterComponent>(R.id.date_filter_component)?.getSelectedDate()
    }

    /**
     * Consumed only on key release while the racecard sits above the games fragment; otherwise
     * false lets the default back handling run.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean = when {

        keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP
                && childFragmentManager.backStackEntryCount > 1 -> {

            when {

                childFragmentManager.backStackEntryCount > 1 -> closeRacecardScreen()
                else -> this.dismiss()
            }

            true
        }
        else -> false
    }

    /**
     * The racecard is closed first so the refreshed games list is what shows.
     */
    override fun onDateItemSelected(date: Date?) {
        closeRacecardScreen()
        updateGames()
    }

    private fun updateGames() {

        selectedGames = games?.filter {
            Racecard.compareRaceDates(it.racecard_obj?.race_date, requireView().findViewById<DateFilterComponent>(R.id.date_filter_component)?.getSelectedDate()) == 0
        } as ArrayList<Game>

        racecard = selectedGames?.first()?.racecard_obj

        gamesFragment?.updateGames(selectedGames!!)
    }

    /**
     * The games fragment is the first back stack entry, so a count above 1 means the racecard is
     * on top.
     */
    private fun closeRacecardScreen() {

        if (childFragmentManager.backStackEntryCount > 1) {

            requireView().findViewById<Button>(R.id.race_card_btn).isActivated = false

            childFragmentManager.popBackStack()
        }
    }

    /**
     * Collects filter dates with no game. For example, with dates 1–7 and games only on the 3rd
     * and 5th, five dates are disabled.
     */
    private fun getDisabledDates(): ArrayList<Date> = ArrayList<Date>().apply {

        requireView().findViewById<DateFilterComponent>(R.id.date_filter_component).getAllDates().forEach { date ->

            if (games?.find { Racecard.compareRaceDates(it.racecard_obj?.race_date, date) == 0 } == null) {
                add(date)
            }
        }
    }

    private fun loadChildFragment(childFragment: Fragment?) {

        // Transactions on a detached fragment's child manager would fail, so this returns instead.
        if (!isAdded) {
            return
        }

        childFragment?.let { fragment ->

            val foundFragments = childFragmentManager.fragments.filter { it.tag == fragment::class.toString() }.size

            when {

                foundFragments == 0 -> {

                    // Enter slides up, exit fades, and popping reverses with fade in and slide
                    // down; addToBackStack lets popBackStack undo the replace.
                    childFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(
                            R.anim.slide_up,
                            android.R.anim.fade_out,
                            android.R.anim.fade_in,
                            R.anim.slide_down
                        )
                        .replace(
                            R.id.tracks_fragment_container,
                            fragment,
                            fragment::class.toString()
                        )
                        .addToBackStack(null)
                        .commit()
                }
            }
        }
    }
}
