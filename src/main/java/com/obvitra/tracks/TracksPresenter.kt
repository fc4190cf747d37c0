/*
 * Loads the games for the coming days, keeps them, and feeds the fragment both the games and the
 * dates that have none. fetchGames is the only writer of the shared games list. getGames and
 * getDatesWithNoGames only read it, so until a fetch succeeds every date counts as empty.
 * createStableForUser creates a stable on the server for a chosen game, adds it to the logged-in
 * user, switches to the user's stables and broadcasts the change.
 */
package com.obvitra.tracks

import android.app.Activity
import android.util.Log

import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.common.ActivityUtils
import com.obvitra.common.fragments.AppsFlyerEvent
import com.obvitra.games.data.GamesRepository
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.data.models.Stable
import com.obvitra.stables.event.UserStablesUpdatedEvent
import com.obvitra.user.UserController

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.greenrobot.eventbus.EventBus

class TracksPresenter internal constructor(private val tracksFragment: TracksFragment) {
    private var games: List<Game>

    init {
        this.games = ArrayList()
    }

    fun fetchGames() {
        tracksFragment.showProgressBar()
        tracksFragment.hideTracksList()

        // The window starts at the current instant and ends at the same clock time five days
        // later, so a fetch at 14:00 asks for games up to 14:00 five days on.
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        val startDate = calendar.time

        calendar.add(Calendar.DATE, 5)
        val endDate = calendar.time

        // toList gathers every emitted game into one list, so the success branch runs once with
        // the whole set. The observeOn call puts both branches on the main thread, where the
        // fragment's views may be touched.
        GamesRepository.getInstance().getGamesByDateRange(startDate, endDate)
                .observeOn(AndroidSchedulers.mainThread())
                .toList()
                .subscribe(
                        { games ->
                            this.games = games
                            // The games are replaced before updateTracks runs, so anything the
                            // fragment reads through getGames there is already the new list.
                            tracksFragment.updateTracks()
                        }
                ) { e ->
                    tracksFragment.hideProgressBar()
                    Log.println(Log.DEBUG, "GamesRepository", "Unable to fetch tracks: $e")
                }
    }

    fun getGames(): List<Game> {
        return this.games
    }

    /**
     * A date from the fragment is disabled when no stored game's racecard race_date equals it by
     * Racecard.compareRaceDates. A null date list gives an empty result, and an empty games list
     * disables every date.
     */
    fun getDatesWithNoGames(): ArrayList<Date> {
        val allDates = tracksFragment.getAllDates()
        val it = allDates?.iterator()

        val disabledDates = ArrayList<Date>()

        while (it != null && it.hasNext()) {
            val date = it.next()

            val nextDayGame = getGames().firstOrNull { g -> Racecard.compareRaceDates(g.racecard_obj?.race_date, date) == 0 }

            if (nextDayGame == null) {
                // no game races on this date
                disabledDates.add(date)
            }
        }

        return disabledDates
    }

    /**
     * Does nothing, not even showing the dialog, when no user is logged in. Otherwise it sends a
     * new, unsubmitted stable with no runners for the game.
     */
    fun createStableForUser(game: Game) {
        val stable = Stable()

        val loggedInUser = UserController.getInstance().loggedInUser
        if (loggedInUser != null) {
            stable.user = loggedInUser.id!!
            stable.game_id = game.id
            stable.runners = ArrayList()
            stable.is_submitted = false

            WaitDialog.show(tracksFragment.context, "Creating stable")

            // The wait dialog is dismissed on both success and error. The subscriber treats a null
            // error as success.
            StablesRepository.getInstance().createStableForUser(loggedInUser, stable)
                    .doAfterSuccess { WaitDialog.dismiss() }
                    .doOnError { WaitDialog.dismiss() }.subscribe { newStable, error ->
                        if (error == null) {
                            // The logged-in user is checked again because it is read afresh after
                            // the request finishes.
                            if (newStable != null && UserController.getInstance().loggedInUser != null) {
                                UserController.getInstance().loggedInUser?.stables?.add(newStable)

                                goToUserStable(newStable)

                                EventBus.getDefault().post(UserStablesUpdatedEvent())

                                // Records an enterGame event with the game's id, name, race date
                                // and entry fee, only after a successful creation.
                                val appsFlyerEvent = AppsFlyerEvent(tracksFragment.activity?.applicationContext)
                                appsFlyerEvent.enterGame(game.id, game.name, game.racecard_obj?.race_date, game.entry_fee)
                            } else {
                                ActivityUtils.showError(tracksFragment.context, "Unable to create stable")
                            }
                        } else {
                            ActivityUtils.showError(tracksFragment.context, "Unable to create stable")
                        }
                    }
        }
    }

    /**
     * A null stable is ignored. A detached fragment has a null activity, which fails the cast to
     * Activity.
     */
    fun goToUserStable(stable: Stable?) {
        if (stable != null) {
            UserController.getInstance().flipToMyStables(tracksFragment.activity as Activity, stable)
        }
    }
}
