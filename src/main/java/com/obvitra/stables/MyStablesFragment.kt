/*
 * Lists the logged-in user's stables and routes a tapped stable to a leaderboard, a finished
 * summary or the editor, depending on its state. onCreateView first binds the adapter to the
 * user's full stable list, and initStablesList later replaces the adapter's data with a filtered,
 * date-sorted copy, opens any pending current stable and refreshes the empty and incomplete
 * indicators. An EventBus subscriber is registered only while the fragment is resumed, and
 * becoming visible again after the first visibility change posts UpdateUsersStables.
 */
package com.obvitra.stables

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import com.obvitra.GoToPageListener
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.UpdateUsersStables
import com.obvitra.common.AMPLITUDE_MY_STABLES_LEADERBOARD
import com.obvitra.common.AMPLITUDE_MY_STABLES_START_NEW_GAME
import com.obvitra.common.AMPLITUDE_MY_STABLES_TAPPED_STABLE
import com.obvitra.common.ActivityUtils
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.stables.components.OnStableSelected
import com.obvitra.stables.components.StablesListAdapter
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.data.models.Stable
import com.obvitra.stables.subscribers.MyStablesSubscriber
import com.obvitra.user.UserController
import mehdi.sakout.fancybuttons.FancyButton
import org.greenrobot.eventbus.EventBus
import org.joda.time.LocalDate
import java.util.Date

class MyStablesFragment: Fragment(), OnStableSelected {
  companion object {
    fun newInstance(): MyStablesFragment = MyStablesFragment()
  }
  /**
   * Taken from the hosting activity in onActivityCreated, so it is null until then and the button
   * does nothing before it is set.
   */
  private var goToPageListener: GoToPageListener? = null
  /**
   * Holds the user's unfiltered list; refreshUI and hasIncompleteStables read it, not the filtered
   * list the adapter shows.
   */
  var stables: ArrayList<Stable>? = ArrayList()

  /**
   * The first visibility change, shown or hidden, only clears this flag; every later call that
   * makes the page visible posts a refresh.
   */
  private var isFirstLoad = true


  private val myStablesSubscriber = MyStablesSubscriber(this)

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    goToPageListener = activity as GoToPageListener?
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_my_stables, null)

    view.findViewById<android.widget.TextView>(R.id.needed_stables_title)?.let {
      val loggedInUser = UserController.getInstance().loggedInUser
      it.text = loggedInUser?.stableName
    }

    val rvStables = view.findViewById<RecyclerView>(R.id.stables_list)
    rvStables.setHasFixedSize(true)

    val linearLayoutManager = LinearLayoutManager(rvStables.context)
    rvStables.setLayoutManager(linearLayoutManager)

    // Page 1 of the hosting pager is where a new game starts.
    view.findViewById<FancyButton>(R.id.fab).setOnClickListener {
      goToPageListener?.onGoToPage(1)
      Amplitude.getInstance().logEvent(AMPLITUDE_MY_STABLES_START_NEW_GAME)
    }

    val loggedInUser = UserController.getInstance().loggedInUser
    stables = loggedInUser?.stables

    val stablesListAdapter = StablesListAdapter(stables)
    stablesListAdapter.setFragmentManger(fragmentManager)
    stablesListAdapter.onStableSelectedListener = this
    view.findViewById<RecyclerView>(R.id.stables_list)?.adapter = stablesListAdapter

    view.findViewById<RecyclerView>(R.id.stables_list)?.addOnScrollListener(OnScrollListener())

    return view
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)

    if (isVisibleToUser && !isFirstLoad) {
      EventBus.getDefault().post(UpdateUsersStables())
    } else {
      isFirstLoad = false
    }
  }

  override fun onResume() {
    super.onResume()

    EventBus.getDefault().register(myStablesSubscriber)
  }

  override fun onPause() {
    super.onPause()

    EventBus.getDefault().unregister(myStablesSubscriber)
  }

  /**
   * Order matters: disqualification is checked before game state, and a started game opens the
   * leaderboard even if the stable is complete. The analytics event is logged for any non-null
   * stable, disqualified ones included; a null stable is ignored.
   */
  override fun onStableSelected(stable: Stable?) {
    if (stable != null) {
      if (stable.isDisqualified()) {
        (activity as MainActivity).showMsg(activity?.resources?.getString(R.string.invalid_stable_msg))
      } else if (stable.game_obj?.isStarted == true) {
        showLeaderboard(stable)
      } else {
        if (stable.isComplete() && stable.is_submitted == true) {
          showCompletedStable(stable)
        } else {
          showStable(stable)
        }
      }

      Amplitude.getInstance().logEvent(AMPLITUDE_MY_STABLES_TAPPED_STABLE)
    }
  }

  /**
   * Shows the empty message only when the full list has no stables, and the status button when
   * some stable with runners still has empty slots.
   */
  private fun refreshUI() {
    view?.findViewById<TextView>(R.id.no_data_view)?.let {
      val hasStables = (stables?.size ?: 0) > 0
      it.visibility = if (hasStables) View.GONE else View.VISIBLE
    }

    view?.findViewById<Button>(R.id.stable_status_btn)?.let {
      it.visibility = if (hasIncompleteStables()) View.VISIBLE else View.GONE
    }
  }

  /**
   * Stables with no runners are skipped; for example, a stable with 3 runners and 1 empty returns
   * true at once.
   */
  private fun hasIncompleteStables(): Boolean {
    stables?.forEach {
      val numberOfRunners = it?.runners?.size ?: 0
      if (numberOfRunners > 0) {
        val isCompleted = it?.numberOfEmptyRunners() == 0
        if (!isCompleted) {
          return true
        }
      }
    }

    return false
  }

  /**
   * Repeats the disqualification check so the leaderboard never opens for such a stable, whatever
   * the caller.
   */
  private fun showLeaderboard(stable: Stable?) {
    if (stable?.isDisqualified() == true) {
      (activity as MainActivity).showMsg(activity?.resources?.getString(R.string.invalid_stable_msg))
      return
    }

    // If stable game has started then show the live leaderboard
    val leaderboardDialogFragment = LeaderboardDialogFragment.newInstance(stable)
    FullscreenFragment.show(activity as MainActivity, leaderboardDialogFragment, null)
    Amplitude.getInstance().logEvent(AMPLITUDE_MY_STABLES_LEADERBOARD)
  }

  private fun showStable(stable: Stable?) {
    val dialog = EditStablesDialogFragment.newInstance(stable)
    FullscreenFragment.show(activity as MainActivity, dialog, null)
  }

  /**
   * Does nothing for an incomplete stable.
   */
  private fun showCompletedStable(stable: Stable?) {
    if (stable != null && stable.isComplete()) {
      FullscreenFragment.show(activity as MainActivity, StablesFragment.newInstance(stable), null)
    }
  }

  fun initStablesList() {
    val loggedInUser = UserController.getInstance().loggedInUser
    if (loggedInUser != null) {
      stables = loggedInUser.stables

      // Filter and sort the stables
      val filteredStables = ArrayList<Stable?>()
      loggedInUser.stables.forEach {
        // A missing race date is treated as today
        val raceIsToday = LocalDate(it?.game_obj?.racecard_obj?.race_date).isEqual(LocalDate(Date()))

        val isStableRaceFinished = it?.getState() == Stable.State.FINISHED
        val isStableDisqualified = it?.isDisqualified() ?: false
        // Excluded only once more than an hour past the start: a timeUntilStart of -2 h is
        // -7,200,000 ms, below -3,600,000, so it is dropped; a missing value counts as -1 ms and
        // keeps it.
        val isStableInvalid = isStableDisqualified && (it?.game_obj?.timeUntilStart?.toDurationMillis() ?: -1L) < -60L*60L*1000L
        // A finished race stays listed on race day only; one finished yesterday is dropped.
        val shouldExcludeStable = (isStableRaceFinished && !raceIsToday) || isStableInvalid

        if (!shouldExcludeStable) {
          filteredStables.add(it)
        }
      }

      // The adapter below receives the filtered stables, oldest first.
      val sortedStables = filteredStables.sortedWith(object : Comparator<Stable?> {
        override fun compare(stable1: Stable?, stable2: Stable?): Int {
          return compareValues(stable1?.created_at, stable2?.created_at)
        }
      })

      // requireView throws if called before the view exists, and a missing adapter skips the
      // update silently.
      loggedInUser.stables.let { this.requireView().findViewById<RecyclerView>(R.id.stables_list)?.adapter?.let { (it as StablesListAdapter).setStables(ArrayList(sortedStables.filterNotNull())) } }
    }

    // The pending id is cleared only after a stable arrives, so a null result or an error leaves
    // it set and the next call tries again.
    UserController.getInstance().currentStableId?.let { currentStableId ->
      StablesRepository.getInstance().getStableById(currentStableId).subscribe(
        { stable ->
          stable?.let {
            // A started game's stable shows its summary even when incomplete.
            if (stable?.game_obj?.isStarted == true || stable?.isComplete() == true) {
              FullscreenFragment.show(activity as MainActivity, StablesFragment.newInstance(stable), null)
            } else {
              showStable(stable)
            }

            UserController.getInstance().currentStableId = null
          }
        }, { throwable ->
          activity?.resources?.getString(R.string.stable_api_error)?.let { ActivityUtils.showError(context, it) }
      })
    }

    // Runs even with no logged-in user, so the indicators always match the current list.
    refreshUI()
  }


  inner class OnScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      // The threshold is 20 pixels of scroll: an offset of 21 hides the start button and scrolling
      // back to 20 or less shows it again.
      if (recyclerView.computeVerticalScrollOffset() > 20) {
        this@MyStablesFragment.requireView().findViewById<FancyButton>(R.id.fab)?.visibility = View.GONE
      } else {
        this@MyStablesFragment.requireView().findViewById<FancyButton>(R.id.fab)?.visibility = View.VISIBLE
      }
    }
  }
}
