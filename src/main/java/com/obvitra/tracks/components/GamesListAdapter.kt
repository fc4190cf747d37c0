/*
 * Binds a nullable list of games into RecyclerView rows, each showing the name, the stable count,
 * an action button, an optional same-day countdown, a payout link, the pool and the stable limit.
 * Button taps go to enterGameListener with the bound game, so the host decides what entering
 * means; payout taps open a WebDialogFragment through the activity's fragment manager. updateGames
 * swaps in a new list and redraws every row, and a null list gives no rows.
 */
package com.obvitra.tracks.components

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.CommonUIUtils
import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.common.fragments.WebDialogFragment
import com.obvitra.games.data.models.Game
import com.obvitra.user.UserController
import org.joda.time.LocalDate
import java.util.Date

class GamesListAdapter(
    private var games: ArrayList<Game>?,
    private var activity: FragmentActivity?
) : RecyclerView.Adapter<GamesListAdapter.ViewHolder>() {
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * The host sets this before rows are tapped; while it is null, taps on the enter button do
     * nothing.
     */
    var enterGameListener: OnEnterGameListener? = null;

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView =
            LayoutInflater.from(parent.context).inflate(R.layout.games_list_item, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Row data comes straight from the current list; with a null list getItemCount is 0, so
        // this method is not called.
        val item = games?.get(position)

        viewHolder.view.findViewById<TextView>(R.id.name)?.text = item?.name
        viewHolder.view.findViewById<TextView>(R.id.active_stables_count)?.text =
            item?.stable_count.toString()
        // Rows are recycled, so the button is enabled again first; otherwise a row last bound to a
        // finished game would stay disabled.
        viewHolder.view.findViewById<Button>(R.id.enter_btn)?.isEnabled = true;

        // The label checks run in order: a read-only admin comes first, then a user who cannot
        // join but already has a stable, then started games, then the entry fee. The finished
        // branch also disables the button while the label is being chosen.
        val buttonText =
            if (UserController.instance.loggedInUser?.isReadOnlyAdmin() == true)
                "ADMIN VIEW"
            else if (!UserController.instance.canJoinGame(item) && UserController.instance.userHasStableInGame(
                    item
                )
            ) "View Stable" else if (item?.isStarted == true) {
                if (item?.game_state == Game.State.FINISHED.toString()) {
                    viewHolder.view.findViewById<Button>(R.id.enter_btn)?.isEnabled = false;

                    "Game Finished"
                } else {
                    viewHolder.view.findViewById<Button>(R.id.enter_btn)?.isEnabled = true;

                    "View Leaderboard"
                }
            } else {
                // A null or 0.0 fee reads "Enter - Free"; any other fee is formatted with
                // CURRENCY_FORMATTER and placed after "Enter - ".
                if (item?.entry_fee != null && item.entry_fee != 0.0) {
                    "Enter - " + CommonUIUtils.CURRENCY_FORMATTER.format(item?.entry_fee ?: 0.0)
                } else
                    "Enter - Free"
            }

        // The countdown shows only when the racecard's race date matches the local calendar day.
        // Time of day is ignored; a game without a race date shows none.
        if (item?.racecard_obj?.race_date != null && LocalDate(item.racecard_obj?.race_date) == LocalDate(Date())) {
            viewHolder.view.findViewById<TextView>(R.id.game_start_timer).visibility = View.VISIBLE

            // When there is no next race, the timer view stays visible but no countdown is started
            // for it.
            item?.racecard_obj?.nextRace?.let {
                ActivityUtils.postTimeCountDownTimer(
                    it.getTimeUntilPost(), viewHolder.view.findViewById(R.id.game_start_timer),
                    object : ActivityUtils.PostTimeCountdownTimerExpiredListener {
                        override fun onPostTimeCountdownTimerExpired() {
                            // When the countdown ends, any WaitDialog is dismissed 2000 ms later
                            // on the main thread.
                            Handler(Looper.getMainLooper()).postDelayed({
                                WaitDialog.dismiss()
                            }, 2000)
                        }
                    }
                )
            }
        } else {
            viewHolder.view.findViewById<TextView>(R.id.game_start_timer).visibility = View.GONE
        }

        // The label is set only here, after the timer setup, although the enabled state was
        // already set while the label was chosen.
        viewHolder.view.findViewById<Button>(R.id.enter_btn)?.text = buttonText;

        // The listener is read at tap time, so a listener set after binding still gets the taps.
        viewHolder.view.findViewById<Button>(R.id.enter_btn)?.setOnClickListener {
            enterGameListener?.onEnterGame(item)
        }

        // Every row shows the same shared payout text from CommonUIUtils, not a value from its own
        // game.
        viewHolder.view.findViewById<TextView>(R.id.project_payout_txt).text =
            CommonUIUtils.gamePayout

        // The activity must be non-null when this is tapped. The game's payout_projections HTML
        // goes into a body after a fixed style block that sets the dark background, the white text
        // and the table borders.
        viewHolder.view.findViewById<TextView>(R.id.project_payout_txt).setOnClickListener {
            val dialog = WebDialogFragment()
            dialog.showContent(
                this.activity!!.supportFragmentManager,
                item?.name,
                "<style>\n" +
                        "    @font-face {\n" +
                        "      font-family: \"Montserrat-Regular\";\n" +
                        "      src: local('Montserrat-Regular'), url('Montserrat-Regular.ttf'), format('truetype')\n" +
                        "    }\n" +
                        "\n" +
                        "    body {\n" +
                        "      width: 100%;\n" +
                        "      height: 100%;\n" +
                        "      background-color: #091530;\n" +
                        "      color: #ffffff;\n" +
                        "      font-family: \"Montserrat-Regular\";\n" +
                        "      font-size: 1em;\n" +
                        "      padding: 10px;\n" +
                        "    }\n" +
                        "\n" +
                        "    table,\n" +
                        "    th,\n" +
                        "    td {\n" +
                        "      border-collapse: collapse;\n" +
                        "      border: 2px solid white !important;\n" +
                        "    }\n" +
                        "\n" +
                        "    table {\n" +
                        "      table-layout: auto !important;\n" +
                        "      min-width: 50%;\n" +
                        "    }\n" +
                        "\n" +
                        "    th,\n" +
                        "    td {\n" +
                        "      text-align: right !important;\n" +
                        "      vertical-align: middle !important;\n" +
                        "      padding: 0.5rem !important;\n" +
                        "    }\n" +
                        "\n" +
                        "    tr>td:first-child {\n" +
                        "      text-align: left !important;\n" +
                        "    }\n" +
                        "  </style>\n" +
                        "</head>\n" +
                        "\n" +
                        "<body>\n" + item?.payout_projections +
                        "</body>"
            )
        }

        // A null pool and a zero pool both hide the label and the amount; only a non-zero pool is
        // shown, formatted without decimals.
        if (item?.pool == null) {
            viewHolder.view.findViewById<TextView>(R.id.current_pool_txt).visibility = View.GONE
            viewHolder.view.findViewById<TextView>(R.id.current_pool_amount).visibility = View.GONE
        } else if (item.pool == 0) {
            viewHolder.view.findViewById<TextView>(R.id.current_pool_txt).visibility = View.GONE
            viewHolder.view.findViewById<TextView>(R.id.current_pool_amount).visibility = View.GONE
        } else {
            viewHolder.view.findViewById<TextView>(R.id.current_pool_txt).visibility = View.VISIBLE
            viewHolder.view.findViewById<TextView>(R.id.current_pool_amount).visibility = View.VISIBLE
            viewHolder.view.findViewById<TextView>(R.id.current_pool_amount).text =
                CommonUIUtils.CURRENCY_FORMATTER_NO_DECIMAL.format(item?.pool)
        }

        // A stable_limit of -1 hides both limit views; any other value is shown as plain text.
        if (item?.stable_limit == -1) {
            viewHolder.view.findViewById<TextView>(R.id.stable_limit_stable).visibility = View.GONE
            viewHolder.view.findViewById<TextView>(R.id.stable_limit_txt).visibility = View.GONE
        } else {
            viewHolder.view.findViewById<TextView>(R.id.stable_limit_stable).visibility = View.VISIBLE
            viewHolder.view.findViewById<TextView>(R.id.stable_limit_txt).visibility = View.VISIBLE
            viewHolder.view.findViewById<TextView>(R.id.stable_limit_stable).text =
                item?.stable_limit.toString()
        }
    }

    override fun getItemCount(): Int {
        // A null list reports zero rows.
        return games?.size ?: 0
    }

    /**
     * notifyDataSetChanged rebinds every row, without working out which items changed.
     */
    fun updateGames(games: ArrayList<Game>?) {
        this.games = games
        this.notifyDataSetChanged()
    }
}
