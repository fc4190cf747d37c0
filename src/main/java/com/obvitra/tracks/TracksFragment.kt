/*
 * Shows the distinct tracks that have games on the date chosen in the date filter, and opens a
 * fullscreen dialog with a track's games when a row is tapped. The presenter holds the games.
 * updateTracks filters them by the selected date, removes duplicate tracks and then either fills
 * the list adapter or shows a random "no games" message. It also refreshes the disabled dates and
 * hides the progress bar. Becoming visible and picking a date are what trigger a fetch or a
 * rebuild. The two EventBus subscribers are registered only between onResume and onPause.
 */
package com.obvitra.tracks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.tracks.components.DateFilterComponent
import com.obvitra.tracks.components.DateItemSelectedCallback
import com.obvitra.tracks.data.models.Track
import com.obvitra.tracks.subscribers.DateFilterSubcriber
import com.obvitra.tracks.subscribers.TracksSubscriber

import java.util.ArrayList
import java.util.Date

import kotlin.random.Random

import org.greenrobot.eventbus.EventBus

class TracksFragment : Fragment(), DateItemSelectedCallback {

    /**
     * The presenter is given this fragment. Only getGames, fetchGames and getDatesWithNoGames are
     * called on it here.
     */
    var presenter: TracksPresenter = TracksPresenter(this)
    /**
     * Given this fragment, and registered with EventBus only while the fragment is resumed.
     */
    private val tracksSubscriber = TracksSubscriber(this)
    private val dateFilterSubscriber = DateFilterSubcriber()

    private var tracksAdapter: TracksListAdapter? = null

    /**
     * Kept so goToPage can dismiss the open dialog before switching pages.
     */
    private var tracksDialogFragment: TracksDialogFragment? = null

    companion object {
        fun newInstance(): TracksFragment {
            return TracksFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflated with a null root, so the root's XML layout params are not resolved against the
        // container.
        val view = inflater.inflate(R.layout.fragment_tracks, null)

        // The adapter starts empty; updateTracks later replaces its list.
        tracksAdapter = TracksListAdapter(context!!, ArrayList())
        val tracksListView = view?.findViewById<View>(R.id.track_list) as ListView
        tracksListView.adapter = tracksAdapter
        tracksListView.setOnItemClickListener { parent, view, position, id ->
            val track = tracksAdapter?.getItem(position)
            // Games are matched by track id. If the tapped track is null, only games whose track
            // or track id is null match.
            val trackGames = presenter.getGames().filter { it.track?.id == track?.id } as ArrayList<Game>
            // The selected date is passed along with the track and its games.
            tracksDialogFragment = TracksDialogFragment.newInstance( track, trackGames, getSelectedDate())
            FullscreenFragment.show( activity as MainActivity, tracksDialogFragment!!, null)
        }

        // Date picks on the filter call back into onDateItemSelected below.
        view.findViewById<DateFilterComponent>(R.id.date_filter).setDateItemSelectedCallback( this)

        return view
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after onCreateView, so the view exists when the filter is given its dates.
        view!!.findViewById<DateFilterComponent?>(R.id.date_filter)?.setDateOnFilters()
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register( tracksSubscriber)
        EventBus.getDefault().register( dateFilterSubscriber)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister( tracksSubscriber)
        EventBus.getDefault().unregister( dateFilterSubscriber)
    }

    /**
     * Each time the fragment becomes visible a fetch is requested. If the presenter already has
     * games, the list is rebuilt from them at once.
     */
    override fun setUserVisibleHint( visible: Boolean) {
        super.setUserVisibleHint( visible)
        if ( visible) {
            presenter.fetchGames()
            if (presenter.getGames().isNotEmpty()) {
                updateTracks()
            }
        }
    }

    /**
     * A null date asks the presenter to fetch again. A real date only rebuilds from the games
     * already held.
     */
    override fun onDateItemSelected( date: Date?) {
        if ( date == null ) {
            presenter.fetchGames()
        } else {
            updateTracks()
        }
    }

    private fun displayNoGamesMessage( display: Boolean) {
        if ( display ) {
            hideTracksList()
            view!!.findViewById<ConstraintLayout?>(R.id.no_tracks)?.visibility = View.VISIBLE
            val textArray = resources.getStringArray(R.array.no_games_secondary_txt_array)
            // nextInt's upper bound is exclusive, so a three-string array gives an index of 0 to
            // 2.
            val text: String = textArray[ Random.nextInt( 0, textArray.size)] + "\nCheck back soon."
            view!!.findViewById<TextView?>(R.id.no_tracks_additional_txt)?.text = text
        } else {
            showTracksList()
            view!!.findViewById<ConstraintLayout?>(R.id.no_tracks)?.visibility = View.GONE
        }
    }

    fun goToPage(page: Int) {
        // The dialog is dismissed before MainActivity switches pages.
        tracksDialogFragment?.dismiss()
        (activity as MainActivity).goToPage(page)
    }

    fun updateTracks() {

        val allGames = presenter.getGames()
        var tracks = ArrayList<Track>()

        val currentDate : Date? = getSelectedDate()

        // With a date selected, only games whose race date compares equal (result 0) to it are
        // kept. With no date, every game is kept.
        var dateFilteredGames : List<Game> = if ( currentDate != null) {
            allGames.filter { Racecard.compareRaceDates(it.racecard_obj?.race_date, currentDate) == 0 }
        } else {
            allGames
        }

        // Games without a track are skipped, and contains relies on Track equality. For example,
        // games at tracks A, B, A yield [A, B], in first-seen order.
        for ( game in dateFilteredGames) {
            val track = game.track ?: continue
            if ( tracks.contains( track)) {
                continue
            }
            tracks.add(track)
        }


        // On an empty result the adapter keeps its old list, but the list is hidden.
        if ( tracks.isEmpty()) {
            displayNoGamesMessage( true)
        } else {
            displayNoGamesMessage( false)
            tracksAdapter?.setTracksList(tracks)
        }

        // The disabled dates are refreshed on every rebuild, not only after a fetch.
        view!!.findViewById<DateFilterComponent?>(R.id.date_filter)?.setDisabledDates( presenter.getDatesWithNoGames())

        // The progress bar is hidden at the end of every rebuild, whether or not tracks were
        // found.
        hideProgressBar()
    }

    /**
     * Returns null if the layout has no date filter; otherwise returns whatever the component
     * reports.
     */
    fun getSelectedDate() : Date? {
        val dateFilterComp = view!!.findViewById<DateFilterComponent?>(R.id.date_filter)
        return dateFilterComp?.getSelectedDate()
    }

    fun getAllDates() : ArrayList<Date>? {
        val dateFilterComp = view!!.findViewById<DateFilterComponent?>(R.id.date_filter)
        return dateFilterComp?.getAllDates()
    }

    /**
     * The separator and the progress indicator swap places. INVISIBLE keeps their layout space, so
     * nothing shifts.
     */
    fun showProgressBar() {
        view!!.findViewById<View?>(R.id.separator)?.visibility = View.INVISIBLE
        view!!.findViewById<ProgressBar?>(R.id.progress_indicator)?.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        view!!.findViewById<View?>(R.id.separator)?.visibility = View.VISIBLE
        view!!.findViewById<ProgressBar?>(R.id.progress_indicator)?.visibility = View.INVISIBLE
    }

    fun showTracksList() {
        view!!.findViewById<ListView?>(R.id.track_list)?.visibility = View.VISIBLE
    }

    fun hideTracksList() {
        view!!.findViewById<ListView?>(R.id.track_list)?.visibility = View.GONE
    }

    fun showError(msg: String) {
        // The message is shown as a long toast on the host activity.
        Toast.makeText( activity, msg, Toast.LENGTH_LONG ).show()
    }
}
