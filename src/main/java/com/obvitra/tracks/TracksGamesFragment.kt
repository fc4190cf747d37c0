/*
 * Lists one track's games and sends a tap on a game down one of several paths, chosen by the
 * logged-in user's state. A read-only admin sees the leaderboard. A user who can join either
 * enters the game, if funds allow, or gets a funding dialog. A user who already has a stable in
 * the game is shown it. Anyone else sees a leaderboard. The games arrive serialized in the
 * arguments, are read in onAttach and are bound to a fresh adapter in each onStart. Several paths
 * cast parentFragment to TracksDialogFragment and dismiss it, so this fragment must be hosted
 * inside that dialog.
 */
package com.obvitra.tracks

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude
import com.obvitra.CommonUIUtils
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.common.AMPLITUDE_MY_STABLES_LEADERBOARD
import com.obvitra.common.AMPLITUDE_TRACKS_ADMIN_VIEW_LEADERBOARD
import com.obvitra.common.AMPLITUDE_TRACKS_ENTER_GAME
import com.obvitra.common.AMPLITUDE_TRACKS_VIEW_STABLE
import com.obvitra.common.components.ConfirmDialog
import com.obvitra.common.components.DialogResponseListener
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.models.Game
import com.obvitra.games.events.EnterGameEvent
import com.obvitra.games.events.ShowUserStable
import com.obvitra.stables.LeaderboardDialogFragment
import com.obvitra.stables.components.OnStableSelected
import com.obvitra.stables.data.models.Stable
import com.obvitra.tracks.components.GamesListAdapter
import com.obvitra.tracks.components.OnEnterGameListener
import com.obvitra.user.UserController

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus

class TracksGamesFragment : Fragment(), OnEnterGameListener, DialogResponseListener, OnStableSelected {

    /**
     * Set from the arguments in onAttach or by updateGames; it stays null if the arguments carry
     * no games.
     */
    private var games: ArrayList<Game>? = null
    private var gamesListAdapter: GamesListAdapter? = null
    /**
     * Kept so onDialogConfirm and onDialogCancel can dismiss the dialog they answer.
     */
    private var wageringDialog: ConfirmDialog? = null

    companion object {
        fun newInstance( games: ArrayList<Game>) : TracksGamesFragment {
            val fragment = TracksGamesFragment()
            val args = Bundle()
            // Stored under the "games" key that onAttach reads back.
            args.putSerializable("games", games)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach( context: Context) {
        super.onAttach( context)
        arguments?.let {
            it["games"]?.let {
                games = it as ArrayList<Game>
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tracks_games, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Rebuilt on every onStart from the current games field, so it picks up anything
        // updateGames stored earlier.
        gamesListAdapter = GamesListAdapter(
            this.games, activity
        )
        gamesListAdapter?.enterGameListener = this
        view?.findViewById<RecyclerView>(R.id.games_list)?.apply {
            // Tells the RecyclerView that adapter changes do not resize it.
            setHasFixedSize( true)
            layoutManager = LinearLayoutManager( this.context)
            adapter = gamesListAdapter
        }
    }



    /**
     * The order of the checks matters. Admins are handled first, so they never enter a game, and
     * canJoinGame is tested before userHasStableInGame.
     */
    override fun onEnterGame(game: Game?) {

        val loggedUser = UserController.getInstance().loggedInUser
        // No logged-in user counts as not an admin.
        val loggedInUserIsAdmin = loggedUser != null && loggedUser.isReadOnlyAdmin()

        if ( loggedInUserIsAdmin ) {
            val stable = Stable()
            stable.game_id = game?.id
            // The leaderboard stable carries the game id and the admin's own user id.
            stable.user = UserController.getInstance().loggedInUser?.id

            // close the tracks dialog
            (this.parentFragment as TracksDialogFragment).dismiss()
            val leaderboardDialogFragment = LeaderboardDialogFragment.newInstance(stable)
            FullscreenFragment.show( activity as MainActivity, leaderboardDialogFragment, null)
            Amplitude.getInstance().logEvent(AMPLITUDE_TRACKS_ADMIN_VIEW_LEADERBOARD)

        } else if (UserController.getInstance().canJoinGame( game)) {
            // Enough funds posts EnterGameEvent and closes the parent dialog. Otherwise the
            // funding dialog opens and the parent stays open.
            if (UserController.getInstance().hasEnoughFunds(game)) {
                EventBus.getDefault().post(EnterGameEvent( game))
                Amplitude.getInstance().logEvent(AMPLITUDE_TRACKS_ENTER_GAME)
                // close the tracks dialog
                (this.parentFragment as TracksDialogFragment).dismiss()
            } else {
                showFundsNeededDialog( game)
            }
        } else if (UserController.getInstance().userHasStableInGame( game)) {
            // Shows the first of the user's stables for this game.
            EventBus.getDefault().post(ShowUserStable( UserController.getInstance().getStablesForGame(game).first()))
            Amplitude.getInstance().logEvent(AMPLITUDE_TRACKS_VIEW_STABLE)
            // close the tracks dialog
            (this.parentFragment as TracksDialogFragment).dismiss()
        } else {
            // Fallback: a stable carrying only the game id, with no user, opens the leaderboard.
            // The parent dialog is not dismissed here.
            val stable = Stable()
            stable.game_id = game?.id
            onStableSelected( stable)
        }
    }

    override fun onDialogConfirm() {
        // The same wagering activity is launched whether the dialog offered to add funds or to set
        // up an account.
        wageringDialog?.dismiss()
        (activity as MainActivity).launchWageringActivity()
    }

    override fun onDialogCancel() {
        wageringDialog?.dismiss()
    }

    private fun showFundsNeededDialog( game: Game?) {

        // A null game shows no dialog.
        if (game != null) {

            var header = ""
            var bodyTxt = ""
            var confirmBtnTxt = ""

            // A missing wagering account counts the same as having no funding account.
            var hasWageringAccount = UserController.getInstance().userWageringAccount?.hasFundingAccount ?: false
            if ( hasWageringAccount ) {
                // The header includes the game's entry fee, formatted by CURRENCY_FORMATTER.
                header = getString(R.string.enter_contest_not_enough_funds, CommonUIUtils.CURRENCY_FORMATTER.format(game.entry_fee))
                bodyTxt = getString(R.string.enter_contest_not_enough_secondary_txt)
                confirmBtnTxt = "add funds"
            } else if ( !hasWageringAccount ) {
                header = getString(R.string.enter_contest_no_account)
                bodyTxt = getString(R.string.enter_contest_no_account_secondary_txt)
                confirmBtnTxt = "set up funding account"
            }

            // Passing this as the listener routes the button presses to onDialogConfirm and
            // onDialogCancel.
            wageringDialog = ConfirmDialog(
                    activity as MainActivity, header, bodyTxt, confirmBtnTxt,  this, true
            )
            wageringDialog?.show()
        }
    }

    /**
     * If the adapter is not built yet, only the field changes, and the next onStart uses it.
     */
    fun updateGames( games: ArrayList<Game>) {
        this.games = games
        gamesListAdapter?.updateGames( games)
    }

    /**
     * Also reached from the fallback branch of onEnterGame, with a stable that holds only a game
     * id.
     */
    override fun onStableSelected(stable: Stable?) {
        val leaderboardDialogFragment = LeaderboardDialogFragment.newInstance(stable)
        FullscreenFragment.show( activity as MainActivity, leaderboardDialogFragment, null)
        Amplitude.getInstance().logEvent(AMPLITUDE_MY_STABLES_LEADERBOARD)
    }
}
