/*
 * Shows one game's results for a set of stables: a header with the game's name, race date and
 * track code, one row per stable with score and rank, and a leaderboard container that
 * addStableRow appends to. newInstance writes the stables, game and stable name as serializable
 * bundle entries, and onAttach reads them back before onCreateView runs, so isUserMe is already
 * known when titles, names and click handlers are chosen. When the stables belong to the logged-in
 * user, rows open a StablesFragment. Leaderboard rows also carry a follow toggle that asks the
 * presenter to follow or unfollow and swaps the icon only when the presenter's callback runs.
 */
package com.obvitra.user

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.obvitra.CommonUIUtils
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.common.UIUtils
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.models.Game
import com.obvitra.stables.StablesFragment
import com.obvitra.stables.data.models.LeaderboardStable
import com.obvitra.stables.data.models.Stable

class UserPastPerformanceFragment: FullscreenFragment() {
    private var stables: ArrayList<Stable>? = null
    private var isUserMe = false
    private val presenter: UserPastPerformancePresenter = UserPastPerformancePresenter(this)
    private var stableName: String? = null
    private var game: Game? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let { arguments ->
            arguments.get("stables")?.let {
                // Unchecked cast: an entry of any other type under this key throws
                // ClassCastException.
                stables = it as ArrayList<Stable>
            }
            arguments.get("stableName")?.let {
                stableName = it as String
            }
            arguments.get("game")?.let {
                game = it as Game
            }
            // Ownership is judged from the first stable alone and then applies to every row and
            // leaderboard entry; with no stables argument it stays false.
            isUserMe = stables?.first()?.isOwnedByLoggedInUser() ?: false
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_user_past_performance, container, false)
        // The title resource receives "MY " for the user's own stables and an empty string
        // otherwise.
        fragmentView.findViewById<TextView>(R.id.bar_title).text = activity?.resources?.getString(R.string.user_past_performance_title, if (isUserMe) {"MY "} else {""})
        fragmentView.findViewById<TextView>(R.id.game_title).text = game?.name
        fragmentView.findViewById<TextView>(R.id.game_details).text = "${CommonUIUtils.dateFormat.format(game?.racecard_obj?.race_date)} | ${game?.track?.code}"
        stables?.forEach { stable ->
            val rowView = View.inflate(context, R.layout.user_past_performance_stable_item, null)
            // Own stables show their own display names, while other users' stables all show the
            // single stableName passed in, or an empty string if none was given.
            rowView.findViewById<TextView>(R.id.stable_name).text = if (isUserMe) { stable?.displayName() } else { stableName ?: "" }
            rowView.findViewById<TextView>(R.id.global_points).text = stable?.score.toString()
            // A disqualified stable still shows its score but gets "N/A" in place of its rank.
            if (stable?.isDisqualified() == true) {
                rowView.findViewById<TextView>(R.id.global_rank).text = "N/A"
            } else {
                rowView.findViewById<TextView>(R.id.global_rank).text = stable?.rank.toString()
            }
            // Only the user's own stables are clickable, and each opens that stable's detail
            // screen.
            if (isUserMe) {
                rowView.setOnClickListener {
                    val stablesFragment = StablesFragment.newInstance(stable)
                    show(activity as MainActivity, stablesFragment, null)
                }
            }
            fragmentView.findViewById<LinearLayout>(R.id.stables_container).addView(rowView)
        }
        // The leaderboard load starts only after the header and stable rows exist, and it requires
        // a non-null game.
        presenter.showTopTenForGame(game!!)
        return fragmentView
    }

    companion object {
        fun newInstance(stables: ArrayList<Stable>?, game: Game?, stableName: String?): UserPastPerformanceFragment {
            return UserPastPerformanceFragment().apply {
                arguments = Bundle().apply {
                    // These keys must match the ones read in onAttach.
                    this.putSerializable("stables", stables)
                    this.putSerializable("game", game)
                    this.putSerializable("stableName", stableName)
                }
            }
        }
    }

    /**
     * If the fragment has no view yet or any longer, the row is silently dropped.
     */
    fun addStableRow(leaderboardStable: LeaderboardStable) {
        view?.findViewById<LinearLayout>(R.id.leaderboard_container)?.addView(rowViewForLeaderboard(leaderboardStable))
    }

    private fun rowViewForLeaderboard(leaderboardStable: LeaderboardStable): View {
        val rowView = View.inflate(context, R.layout.list_item_global_leaderboard, null)
        rowView.findViewById<TextView>(R.id.user_rank).text = leaderboardStable.rank?.toString() ?: ""
        rowView.findViewById<TextView>(R.id.user_stable_name).text = leaderboardStable.stable_name
        rowView.findViewById<TextView>(R.id.user_score).text = UIUtils.formatPoints(leaderboardStable.score).toString()
        context?.let {
            var bgColorResId = R.drawable.primary_bg_rounded
            var textColor = ContextCompat.getColor(it, R.color.basic_green)
            var textColorSecondary = ContextCompat.getColor(it, R.color.basic_white)
            var showFollowButton = View.VISIBLE
            // Highlight the logged-in user's own row and hide its follow button
            if ((leaderboardStable.user ?: -1) == (UserController.instance.loggedInUser?.id ?: -2)) {
                bgColorResId = R.drawable.green_bg_rounded
                textColor = ContextCompat.getColor(it, R.color.basic_black)
                textColorSecondary = ContextCompat.getColor(it, R.color.basic_black)
                showFollowButton = View.INVISIBLE
            }
            // Padding is captured first because setting a background drawable can replace the
            // view's padding with the drawable's own, so it is restored right after.
            val paddingBottom = rowView.paddingBottom
            val paddingStart = ViewCompat.getPaddingStart(rowView)
            val paddingEnd = ViewCompat.getPaddingEnd(rowView)
            val paddingTop = rowView.paddingTop
            ViewCompat.setBackground(rowView, ContextCompat.getDrawable(it, bgColorResId))
            ViewCompat.setPaddingRelative(rowView, paddingStart, paddingTop, paddingEnd, paddingBottom)
            rowView.findViewById<TextView>(R.id.user_rank).setTextColor(textColor)
            rowView.findViewById<TextView>(R.id.user_stable_name).setTextColor(textColorSecondary)
            rowView.findViewById<TextView>(R.id.user_score).setTextColor(textColorSecondary)
            rowView.findViewById<RelativeLayout>(R.id.follow_button).visibility = showFollowButton

            val checkmarkFollowingDrawable = ContextCompat.getDrawable(it, R.drawable.checkmark_following)
            val binocularsDrawable = ContextCompat.getDrawable(it, R.drawable.binoculars)

            // The icon reflects isFollowing as it was when the row was built.
            if (leaderboardStable.isFollowing) {
                rowView.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(checkmarkFollowingDrawable)
            } else {
                rowView.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(binocularsDrawable)
            }

            rowView.findViewById<RelativeLayout>(R.id.follow_button).setOnClickListener {
                onFollowClicked(leaderboardStable, rowView.findViewById(R.id.follow_button_image_view))
            }
        }
        // Leaderboard rows open a stable only when viewing one's own stables; the stable is
        // fetched by its id first and then shown with the leaderboard's name.
        if (isUserMe) {
            rowView.setOnClickListener {
                presenter.fetchStable(leaderboardStable.stable) { stable ->
                    val stablesFragment = StablesFragment.newInstance(stable, leaderboardStable.stable_name)
                    show(activity as MainActivity, stablesFragment, null)
                }
            }
        }
        return rowView
    }

    /**
     * Follow state is read from leaderboardStable.isFollowing. Unfollowing goes ahead only when
     * the logged-in user's followUsersMap has an entry for this user with a followId; otherwise
     * the tap does nothing. In both branches the icon changes only inside the presenter's
     * callback.
     */
    fun onFollowClicked(leaderboardStable: LeaderboardStable, followButton: ImageView) {
        val followUser = UserController.instance.loggedInUser?.followUsersMap?.get(leaderboardStable.user)
        // Requires the fragment to be attached, since context!! throws otherwise.
        val checkmarkFollowingDrawable = ContextCompat.getDrawable(context!!, R.drawable.checkmark_following)
        val binocularsDrawable = ContextCompat.getDrawable(context!!, R.drawable.binoculars)

        if (leaderboardStable.isFollowing) {
            followUser?.followId?.let {
                presenter.unfollowStable(leaderboardStable, followUser) {
                    followButton.setImageDrawable(binocularsDrawable)
                }
            }
        } else {
            presenter.followStable(leaderboardStable) {
                followButton.setImageDrawable(checkmarkFollowingDrawable)
            }
        }
    }
}
