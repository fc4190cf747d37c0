/*
 * Shows a list of tracks, each row holding the user's stables for that track, with a coloured
 * state indicator and a status line under each stable's game name. The adapter sorts the stables
 * list, derives one Track per distinct track id into items, and binds each row by filtering the
 * shared stables list by that track's id. The context captured in onCreateViewHolder is reused by
 * bind to inflate and colour the nested stable views. Taps on a nested stable view go to
 * onStableSelectedListener.
 */
package com.obvitra.stables.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.common.StringUtils
import com.obvitra.stables.data.models.Stable
import com.obvitra.tracks.data.models.Track
import java.util.ArrayList
import java.util.Date
import org.joda.time.Days
import org.joda.time.LocalDateTime

/**
 * The given list is sorted in place by initItems and changed by addStable, so the caller's list
 * reflects those changes.
 */
class StablesListAdapter(private var stables: ArrayList<Stable>?) :
    RecyclerView.Adapter<StablesListAdapter.ViewHolder>() {

    private var fragmentManager: FragmentManager? = null
    /**
     * Set from the parent in onCreateViewHolder, so it stays null until the first view holder is
     * created; initStableUI dereferences it with !!.
     */
    var context: Context? = null
    var onStableSelectedListener: OnStableSelected? = null

    /**
     * One entry per row: each distinct track among the stables, in the order its first stable
     * appears after sorting.
     */
    private var items = ArrayList<Track>()

    init {
        initItems()
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        context = parent.context
        // attachToRoot is false because RecyclerView attaches the row itself.
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.stable_list_item, parent, false)

        // The cast requires stable_list_item's root to be a ConstraintLayout.
        return ViewHolder(adapterLayout as ConstraintLayout)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Each row is a track, so the whole stables list is passed and bind keeps only the stables
        // on that track.
        viewHolder.bind(context, items[position], stables)
    }

    // Return the size of your items (invoked by the layout manager)
    override fun getItemCount(): Int {
        return items.size
    }

    private fun initItems() {
        items.clear()

        // Stables with a timeUntilStart come first (false sorts before true), ordered by its end,
        // then by race date; for example, stables ending at 10:00 and 9:00 and one with no
        // timeUntilStart order as 9:00, 10:00, none.
        stables?.sortWith(
        compareBy({ it?.game_obj?.timeUntilStart == null },
            {it?.game_obj?.timeUntilStart?.end},
            {it?.game_obj?.racecard_obj?.race_date}
        ))

        stables?.forEach {
            it?.game_obj?.track?.let { track ->
                if (items.none { it.id == track.id }) {
                    items.add(track)
                }
            }
        }

        notifyDataSetChanged()
    }

    // adds the stable's track if it is new and inserts or replaces the stable itself
    fun addStable(stable: Stable) {
        stable.game_obj?.track?.let {
            // This check uses Track equality rather than the id comparison that initItems uses.
            if(!items.contains(it)) {
                items.add(it)
            }
        }
        stables?.let { stableList ->
            stableList.indexOf(stable).let {
                if(it >= 0)
                    stableList[it] = stable
                else
                    stableList.add(stable)
            }
        }
        notifyDataSetChanged()
    }

    fun setFragmentManger(fragmentManager: FragmentManager?) {
        this.fragmentManager = fragmentManager
    }

    fun setStables(updatedStables: ArrayList<Stable>) {
        stables = updatedStables
        // Rebuilding items re-sorts the new list and recomputes the track rows, and initItems also
        // triggers the full refresh.
        initItems()
    }

    /**
     * Inner so that click handlers can read the adapter's current onStableSelectedListener.
     */
    inner class ViewHolder(val view: ConstraintLayout) : RecyclerView.ViewHolder(view) {
        fun bind(context: Context?, track: Track, stables: ArrayList<Stable>?) {
            view.findViewById<TextView>(R.id.track_name)?.text = track.name
            // Row views are recycled, so the previous track's stable views must be cleared before
            // new ones are added.
            view.findViewById<LinearLayoutCompat>(R.id.stables_container).removeAllViews()

            stables?.let {
                it.filter { it?.game_obj?.track?.id == track.id }
                    .sortedBy {
                        // Only FINISHED and STARTED_AND_VALID stables with a rank sort by that
                        // rank; all others get -100 and come first in their original order, so
                        // ranks 3 and 1 plus an unstarted stable give unstarted, 1, 3.
                        if (it?.getState() == Stable.State.FINISHED || it?.getState() == Stable.State.STARTED_AND_VALID ) {
                            if (it?.rank == null) -100 else it?.rank
                        } else {
                            -100
                        }
                    }
                    .forEach { stable ->
                        var stableView = LayoutInflater.from(context).inflate(R.layout.stable_list_game_item, null, false) as LinearLayoutCompat
                        // The item was inflated without a parent, so its layout params are built
                        // here; the margin falls back to 0 without a context.
                        val layoutParams = LinearLayoutCompat.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        layoutParams.bottomMargin = context?.resources?.getDimension(R.dimen.view_spacing_small)?.toInt() ?: 0
                        stableView.layoutParams = layoutParams

                        stableView.setOnClickListener {
                            onStableSelectedListener?.onStableSelected(stable)
                        }
                        initStableUI(context, stableView, stable)
                        view.findViewById<LinearLayoutCompat>(R.id.stables_container)?.addView(stableView)
                    }
            }
        }

        private fun initStableUI(
            context: Context?,
            stableView: View?,
            stable: Stable,
        ) {

            // Each state branch below fills these; a null commentText hides the status line, while
            // an empty one keeps it visible.
            var commentText: String? = null
            var commentTextColor: Int? = null
            var indicatorColor: Int? = null
            // Yellow unless a branch below switches it to white or red.
            var gameNameColor = R.color.basic_yellow
            // Two lines by default; the countdown case below limits it to one.
            stableView?.findViewById<TextView>(R.id.stable_secondary_text)?.maxLines = 2
            when (stable.getState()) {
                Stable.State.NOT_STARTED_AND_VALID -> {
                    // A scratch takes priority over pending submission; only an explicit false for
                    // is_submitted shows Pending, and null falls through to the green branch.
                    if (stable.scrachCount() > 0) {
                        indicatorColor = R.drawable.circle_yellow
                        commentText = context?.getString(R.string.scratch_name)
                        commentTextColor = R.color.basic_yellow
                    } else if (stable.is_submitted == false) {
                        indicatorColor = R.drawable.circle_yellow
                        commentText = "Pending"
                        commentTextColor = R.color.basic_yellow
                    } else {
                        indicatorColor = R.drawable.circle_green
                        commentTextColor = R.color.basic_white
                        gameNameColor = R.color.basic_white

                        // show time counter for the closest race
                        val timeDiff = stable.game_obj?.firstRace?.getTimeUntilPost()
                        if (timeDiff != null) {
                            // At least one full day away shows calendar days rather than a timer:
                            // now at 23:00 on day 1 with post at 01:00 on day 3 is 26 hours
                            // (standardDays 1), but midnight-to-midnight gives 2 days.
                            if (timeDiff.toDuration().standardDays > 0) {
                                val racecard = stable.game_obj?.racecard_obj
                                val firstPostDate =
                                    racecard?.let { it.firstRace?.postDate(it.race_date) }
                                val raceDayStartLocalTime = LocalDateTime(firstPostDate).withTime(
                                    0,
                                    0,
                                    0,
                                    0
                                )
                                val nowDate = Date()
                                val nowStartLocalTime =
                                    LocalDateTime(nowDate).withTime(0, 0, 0, 0)
                                val days = Days.daysBetween(nowStartLocalTime, raceDayStartLocalTime)
                                commentText =
                                    StringUtils.getPluralString(
                                        context,
                                        R.plurals.post_time_countdown_num_days_txt,
                                        days.days
                                    )
                            } else {
                                // Under a day, the countdown helper receives the status TextView,
                                // and commentText is set to an empty string so the line remains
                                // visible and gets its colour below.
                                ActivityUtils.postTimeCountDownTimer(
                                    timeDiff,
                                    stableView?.findViewById(R.id.stable_secondary_text)
                                )
                                stableView?.findViewById<TextView>(R.id.stable_secondary_text)
                                    ?.maxLines = 1
                                commentText = ""
                            }
                        }
                    }
                }
                Stable.State.NOT_STARTED_AND_INVALID -> {
                    indicatorColor = R.drawable.circle_yellow
                    commentText = "Fix Stable"
                    commentTextColor = R.color.basic_grey
                }
                Stable.State.STARTED_AND_VALID -> {
                    val rank = stable.rank
                    // A rank shows as its ordinal; without one the stable is shown as LIVE.
                    commentText = if (rank == null) "LIVE" else ActivityUtils.ordinalOf(rank).toString()
                    indicatorColor = R.drawable.circle_green
                    commentTextColor = R.color.basic_green
                    gameNameColor = R.color.basic_white
                }
                Stable.State.STARTED_AND_NEEDS_SCRATCH_REPLACEMENT -> {
                    indicatorColor = R.drawable.circle_yellow
                    commentText = context?.getString(R.string.scratch_name)
                    commentTextColor = R.color.basic_yellow
                }
                Stable.State.STARTED_AND_IS_REPLACING_SCRATCH -> {
                    indicatorColor = R.drawable.circle_yellow
                    commentText = context?.getString(R.string.scratch_name)
                    commentTextColor = R.color.basic_yellow
                }
                Stable.State.FINAL_RESULTS_PENDING -> {
                    val rank = stable.rank
                    commentText = if (rank == null) "LIVE" else ActivityUtils.ordinalOf(rank).toString()
                    indicatorColor = R.drawable.circle_green
                    commentTextColor = R.color.basic_green
                    gameNameColor = R.color.basic_white
                }
                Stable.State.FINISHED -> {
                    val rank = stable.rank
                    // A finished stable without a rank shows FINAL instead of an ordinal.
                    commentText = if (rank == null) "FINAL" else ActivityUtils.ordinalOf(rank).toString()
                    commentTextColor = R.color.basic_green
                    indicatorColor = R.drawable.circle_green
                    gameNameColor = R.color.basic_white
                }

                Stable.State.STARTED_AND_DISQUALIFIED -> {
                    commentText = "Invalid"
                    indicatorColor = R.drawable.circle_red
                    commentTextColor = R.color.basic_red
                    gameNameColor = R.color.basic_red
                }
                else -> {
                    commentText = "Invalid"
                    indicatorColor = R.drawable.circle_red
                    commentTextColor = R.color.basic_red
                    gameNameColor = R.color.basic_red
                }
            }

            // Each branch that assigns commentText also assigns commentTextColor, which is what
            // the !! below depends on.
            if (commentText != null) {
                stableView?.findViewById<TextView>(R.id.stable_secondary_text)?.visibility =
                    View.VISIBLE
                stableView?.findViewById<TextView>(R.id.stable_secondary_text)
                    ?.setTextColor(ContextCompat.getColor(context!!, commentTextColor!!))
                stableView?.findViewById<TextView>(R.id.stable_secondary_text)?.text = commentText
            } else {
                stableView?.findViewById<TextView>(R.id.stable_secondary_text)?.visibility =
                    View.INVISIBLE
            }
            // Each state branch assigns indicatorColor, and it holds a drawable id, not a colour.
            stableView?.findViewById<AppCompatImageView>(R.id.stable_state_indicator)
                ?.setImageResource(indicatorColor)
            stableView?.findViewById<TextView>(R.id.game_name)
                ?.setTextColor(ContextCompat.getColor(context!!, gameNameColor))
            // The game name is set last, after its colour from the state branch.
            stableView?.findViewById<TextView>(R.id.game_name)
                ?.text = stable?.game_obj?.name
        }
    }
}
