/*
 * Shows a user profile with stats, finish counts, follow counts, a paged list of past performances
 * and, on someone else's profile, a follow toggle. onAttach sets the profile's userId from the
 * arguments or the logged-in user and sets isUserMe, which onCreateView uses to choose between
 * fetching follow counts and showing the follow button. onResume clears the list and asks
 * UserProfilePresenter for the history and the first page. Results come back through the public
 * updateUserHistory, initializePastPerformanceItems, addPastPerformanceItems and refreshUI
 * methods. Rx work started by the presenter, the load-more button and list taps goes into one
 * CompositeDisposable that onStop clears.
 */
package com.obvitra.user

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.ShowGlobalLeaderboardEvent
import com.obvitra.common.ActivityUtils
import com.obvitra.common.UIUtils
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.GamesRepository
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.source.RacecardRepository
import com.obvitra.stables.data.StablesRepository
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.Follow
import com.obvitra.user.data.models.FollowUser
import com.obvitra.user.data.models.PastPerformance
import com.obvitra.user.data.models.UserHistory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment is its own past-performance listener; onCreateView hands it to the adapter, so a
 * tapped row comes back to onPastPerformanceSelected.
 */
class UserProfileFragment : Fragment(), OnPastPerformanceSelectedListener {
    /**
     * Built with this fragment as its target; fetches through it start only from onResume and the
     * load-more button, both of which need a non-null userId.
     */
    private val userProfilePresenter = UserProfilePresenter(this)
    private val pastPerformanceListAdapter = PastPerformanceListAdapter()
    /**
     * Stays null when neither the arguments nor a logged-in user give an id; every fetch below is
     * then skipped through userId?.let.
     */
    private var userId: Int? = null
    /**
     * Total number of past performances reported by the first fetch; addPastPerformanceItems
     * compares the fetched pages against it.
     */
    private var pastPerformanceCount = 0

    /**
     * Set by updateUserHistory and read by refreshUI, the follow and unfollow messages, and the
     * past-performance detail screen.
     */
    var userHistory: UserHistory? = null

    /**
     * One-based page number: load-more raises it before each fetch, and onResume sets it back to
     * 1.
     */
    private var pastPerformanceCurPage = 1
    private var isUserMe = true
    /**
     * Derived in refreshUI from followUser; together with isUserMe it decides which follow views
     * and which follow icon are shown.
     */
    private var isFollowingUser = false
    /**
     * The logged-in user's entry for this profile, taken from followUsersMap; followUnfollowUser
     * unfollows when it is set and follows when it is null.
     */
    private var followUser: FollowUser? = null

    companion object {
        /**
         * One page of past performances per load-more fetch; with a total of 25, pages 1 to 3
         * cover it.
         */
        const val PAST_PERFORMANCE_PAGE_SIZE = 10
        /**
         * The first load shows the load-more button only when the reported total is above this, so
         * a total of exactly 10 hides it.
         */
        const val INIT_PAST_PERFORMANCE_COUNT = 10

        /**
         * Called with no id, it stores null, and onAttach then falls back to the logged-in user,
         * which makes isUserMe true.
         */
        fun newInstance(userId: Int? = null): UserProfileFragment {
            val fragment = UserProfileFragment()
            val bundle = Bundle()

            // putSerializable lets a null Int be stored; onAttach reads it back with get and casts
            // it.
            bundle.putSerializable("userId", userId)
            fragment.arguments = bundle

            return fragment
        }
    }

    private val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Without arguments, userId stays null, and the comparison below is true only when no user
        // is logged in either.
        arguments?.let {
            val id = it.get("userId")

            if (id == null) {
                userId = UserController.instance.loggedInUser?.id
            } else {
                userId = id as Int
            }
        }

        // Computed once per attach, before onCreateView, which relies on it to build the
        // own-profile or other-profile layout.
        isUserMe = userId == UserController.instance.loggedInUser?.id
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_user_profile, container, false)

        view.findViewById<Button>(R.id.view_leaderboard_btn)?.setOnClickListener {
            EventBus.getDefault().post(ShowGlobalLeaderboardEvent(false))
        }

        val layoutManager = LinearLayoutManager(context)

        view.findViewById<RecyclerView>(R.id.past_performance_list)?.let {
            it.layoutManager = layoutManager
            it.adapter = pastPerformanceListAdapter
        }

        pastPerformanceListAdapter.pastPerformanceListener = this@UserProfileFragment

        // The page counter is pre-incremented, so the first tap asks for page 2;
        // addPastPerformanceItems depends on the counter already holding the fetched page.
        view.findViewById<Button>(R.id.user_past_performance_load_more)
            ?.setOnClickListener {
                userId?.let {
                    val disposable = userProfilePresenter.fetchUserPastPerformances(
                        it,
                        ++pastPerformanceCurPage,
                        PAST_PERFORMANCE_PAGE_SIZE
                    )

                    disposables.add(disposable)
                }
            }

        // Only the own profile fetches follower, followed-horse and followed-user data, each
        // asking for page 1 of size 25; only the count of each reply is shown.
        if (isUserMe) {
            UsersApiClient.getInstance().getUserFollowers(
                1,
                25
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { paginatedFollowUsers ->
                        view.findViewById<TextView>(R.id.followers_count)?.let {
                            // Plural suffix: a count of 1 gives "1 Follower", while 0 or 2 gives
                            // "0 Followers" or "2 Followers".
                            it.text = "${paginatedFollowUsers.count} Follower${
                                if (paginatedFollowUsers?.count == 1) {
                                    ""
                                } else {
                                    "s"
                                }
                            }"
                        }
                    },
                    {
                        ActivityUtils.showError(context, "Unable to fetch followers")
                    }
                )

            UsersApiClient.getInstance().getUserFollowsHorses(
                1,
                25
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { paginatedFollowHorses ->
                        view.findViewById<TextView>(R.id.following_horses_label).text =
                            paginatedFollowHorses.count.toString()

                        // The tap handler that opens the followed horses list is attached only
                        // after the count arrives, so a tap before the reply does nothing.
                        view.findViewById<ConstraintLayout>(R.id.follwing_horses_button)
                            .setOnClickListener {
                                FullscreenFragment.show(
                                    activity as MainActivity,
                                    UserHorseFollowsFragment.newInstance(),
                                    null
                                )
                            }
                    },
                    {
                        ActivityUtils.showError(context, "Unable to fetch following horses")
                    }
                )

            UsersApiClient.getInstance().getUserFollowsUsers(
                1,
                25
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { paginatedFollowUsers ->
                        view.findViewById<TextView>(R.id.following_stables_label).text =
                            paginatedFollowUsers.count.toString()

                        // Same pattern as the horses button: tapping opens the followed stables
                        // screen, but only once the followed-users reply has loaded.
                        view.findViewById<ConstraintLayout>(R.id.following_stables_button)
                            .setOnClickListener {
                                FullscreenFragment.show(
                                    activity as MainActivity,
                                    UserStableFollowsFragment.newInstance(),
                                    null
                                )
                            }
                    },
                    {
                        ActivityUtils.showError(context, "Unable to fetch following users")
                    }
                )
        }

        // The follow button is shown and wired only on another user's profile, where tapping it
        // toggles following through followUnfollowUser.
        if (!isUserMe) {
            view.findViewById<RelativeLayout>(R.id.follow_button)?.let {
                it.visibility = View.VISIBLE
            }

            view.findViewById<RelativeLayout>(R.id.follow_button)?.let {
                it.setOnClickListener {
                    followUnfollowUser()
                }
            }
        } else {
            view.findViewById<RelativeLayout>(R.id.follow_button)?.let {
                it.visibility = View.GONE
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // The adapter and the page counter are reset before the initial past performances are
        // fetched again, so returning to the screen does not append a second copy of the list.
        pastPerformanceListAdapter.clearItems()
        pastPerformanceCurPage = 1

        // With a userId, both the history and the first page are fetched again on every resume,
        // after the list and page counter were reset above.
        userId?.let {
            var disposable = userProfilePresenter.fetchUserHistory(it)
            disposables.add(disposable)

            disposable = userProfilePresenter.fetchInitialUserPastPerformances(it)
            disposables.add(disposable)
        }
    }

    override fun onStop() {
        super.onStop()

        // Clear rather than dispose so the container can be reused on the next resume
        disposables.clear()
    }

    /**
     * The branch depends on followUser as last set by refreshUI; both success paths run refreshUI
     * again, so the next tap takes the other branch.
     */
    private fun followUnfollowUser() {
        val currentFollowUser = followUser
        if (currentFollowUser != null) {
            UsersApiClient.getInstance().unfollowStable(currentFollowUser.followId!!).enqueue(
                object : Callback<String> {
                    override fun onResponse(
                        call: Call<String>,
                        response: Response<String>
                    ) {
                        // The logged-in user's local follows are updated before refreshUI, which
                        // rereads followUsersMap to work out isFollowingUser.
                        UserController.instance.loggedInUser?.removeFollowUser(currentFollowUser)
                        // A screen left before the answer shows nothing more.
                        ActivityUtils.showMsg(
                            activity ?: return,
                            "You have unfollowed ${userHistory?.stableName}"
                        )

                        refreshUI()
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        ActivityUtils.showError(context, "Unable to unfollow stable")
                    }
                }
            )
        } else {

            // The logged-in user's id and this profile's userId fill the second and fourth
            // arguments of the Follow request; the other two are left null.
            UsersApiClient.getInstance().followStable(
                Follow(null, UserController.instance.loggedInUser?.id, null, userId)
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { follow ->

                        UserController.instance.loggedInUser?.let { loggedInUser ->
                            val user = FollowUser(
                                follow.id,
                                follow.userId,
                                follow.ownerId.toString(),
                                followUser?.stableName
                            )
                            loggedInUser.addFollowUser(user)
                        }

                        // When the fragment has no activity by the time the reply arrives,
                        // return@subscribe skips both the message and the refresh.
                        ActivityUtils.showMsg(
                            activity ?: return@subscribe,
                            "You are now following ${userHistory?.stableName}"
                        )

                        refreshUI()
                    },
                    {
                        ActivityUtils.showError(context, "Unable to follow stable")
                    }
                )
        }
    }

    /**
     * The follower count, the follows container and the leaderboard button all share one
     * visibility, and refreshUI makes them visible only on the own profile.
     */
    private fun showHideFollowingInfo(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.followers_count)?.visibility = visibility
        requireView().findViewById<ConstraintLayout>(R.id.my_follows_container)?.visibility =
            visibility
        requireView().findViewById<Button>(R.id.view_leaderboard_btn)?.visibility = visibility
    }

    /**
     * The format argument adds the "My " prefix on the own profile and an empty string otherwise,
     * for both section titles.
     */
    private fun setTitles() {
        val myFinishesStr =
            activity?.resources?.getString(R.string.user_finishes, if (isUserMe) "My " else "")
        val myPastPerformanceStr =
            activity?.resources?.getString(
                R.string.user_past_performance_title,
                if (isUserMe) "My " else ""
            )

        requireView().findViewById<TextView>(R.id.my_finishes_title)?.let {
            it.text = myFinishesStr
        }

        requireView().findViewById<TextView>(R.id.my_past_performance_title)?.let {
            it.text = myPastPerformanceStr
        }
    }

    /**
     * refreshUI shows this view only when the profile is someone else's and not yet followed.
     */
    private fun showHideFollowUser(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.follow_user_view)?.visibility = visibility
    }

    fun refreshUI() {
        // Returns early when the fragment is detached, because requireView and requireContext
        // below throw without a view or context.
        if (activity == null || !isAdded) {
            return
        }

        if (!isUserMe) {
            // Looked up with the profile's userId each time, so changes made to the logged-in
            // user's follows show up after each refresh.
            followUser = UserController.instance.loggedInUser?.followUsersMap?.get(userId)
            isFollowingUser = followUser != null
        }

        requireView().findViewById<TextView>(R.id.stable_name)?.let {
            it.text = (userHistory?.stableName ?: "")
        }

        requireView().findViewById<TextView>(R.id.user_rank)?.let {
            it.text = (userHistory?.rank?.toString() ?: "")
        }

        val listAvgScore = userHistory?.averageScore
        // Stable points are the average score times the contest count, truncated: 12.4 over 3
        // contests gives 37.2, shown as 37. Without a count the factor is 1, and without an
        // average the view shows 0.
        val avgScore = listAvgScore?.times(userHistory?.stableCount ?: 1)?.toInt()

        requireView().findViewById<TextView>(R.id.user_stable_points)?.let {
            it.text = (avgScore ?: 0).toString()
        }

        requireView().findViewById<TextView>(R.id.user_contests)?.let {
            it.text = (userHistory?.stableCount ?: 0).toString()
        }

        requireView().findViewById<TextView>(R.id.user_profile_win_count)?.let {
            it.text = userHistory?.finishes?.win.toString()
        }

        requireView().findViewById<TextView>(R.id.user_profile_place_count)?.let {
            it.text = userHistory?.finishes?.place.toString()
        }

        requireView().findViewById<TextView>(R.id.user_profile_show_count)?.let {
            it.text = userHistory?.finishes?.show.toString()
        }

        requireView().findViewById<TextView>(R.id.user_profile_fourth_count)?.let {
            it.text = userHistory?.finishes?.fourth.toString()
        }

        requireView().findViewById<TextView>(R.id.user_profile_fifth_count)?.let {
            it.text = userHistory?.finishes?.fifth.toString()
        }

        requireView().findViewById<TextView>(R.id.user_profile_win_percentage)?.let {
            it.text = UIUtils.formatPercent(userHistory?.finishes?.winPercentage)
        }

        requireView().findViewById<TextView>(R.id.user_profile_avg_finish)?.let {
            it.text = userHistory?.finishes?.averageFinish.toString()
        }

        requireView().findViewById<TextView>(R.id.user_profile_races_run)?.let {
            it.text = userHistory?.finishes?.totalRaces.toString()
        }

        requireView().findViewById<TextView>(R.id.user_profile_avg_pts)?.let {
            it.text = (UIUtils.formatPoints(userHistory?.finishes?.averagePointsPerRace))
        }

        // Visibility is decided from isUserMe and isFollowingUser here, after the follow state
        // above has been read again.
        showHideFollowUser(!(isUserMe || isFollowingUser))
        showHideFollowingInfo(isUserMe)
        setTitles()

        // Change follow stable image
        val checkmarkFollowing = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.checkmark_following
        )
        val binoculars = ContextCompat.getDrawable(requireContext(), R.drawable.binoculars)
        requireView().findViewById<ImageView>(R.id.follow_button_image_view)
            .setImageDrawable(if (isFollowingUser) checkmarkFollowing else binoculars)
    }

    /**
     * Only stores the history; the screen changes when refreshUI runs next.
     */
    fun updateUserHistory(userHistory: UserHistory?) {
        this.userHistory = userHistory
    }

    /**
     * Items are appended to the list that onResume cleared. A total of 11 shows the load-more
     * button, while 10 or fewer hides it.
     */
    fun initializePastPerformanceItems(items: List<PastPerformance>, count: Int) {
        pastPerformanceListAdapter.addItems(items)
        pastPerformanceCount = count

        if (count > INIT_PAST_PERFORMANCE_COUNT) {
            requireView().findViewById<Button>(R.id.user_past_performance_load_more)?.visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<Button>(R.id.user_past_performance_load_more)?.visibility =
                View.GONE
        }
    }

    fun addPastPerformanceItems(items: List<PastPerformance>) {
        pastPerformanceListAdapter.addItems(items)

        // Hides "load more" once the pages fetched cover the reported total: with 10 per page and
        // a total of 25, page 2 gives 20 < 25 so the button stays, and page 3 gives 30 >= 25 so it
        // goes. This relies on the page counter having been incremented before the fetch that
        // delivered these items.
        if (pastPerformanceCurPage * PAST_PERFORMANCE_PAGE_SIZE >= pastPerformanceCount) {
            requireView().findViewById<Button>(R.id.user_past_performance_load_more)
                ?.visibility = View.GONE
        }
    }

    /**
     * The game is fetched first and kept in currentGame, then its racecard is fetched and attached
     * to it, and then the stable is fetched by the past performance's id. The detail screen opens
     * with a list holding that one stable. An error at any step shows the same race card message.
     */
    override fun onPastPerformanceSelected(pastPerformance: PastPerformance?) {
        var currentGame: Game? = null
        val disposable =
            GamesRepository.instance.getGameById(pastPerformance?.gameId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    currentGame = it
                }
                .switchMap {
                    RacecardRepository.instance.getRacecard(it.racecard_id)
                }
                .doOnNext {
                    // The racecard is set on the captured game so that the detail screen gets a
                    // game that already carries its racecard.
                    currentGame?.racecard_obj = it
                }
                .switchMap {
                    StablesRepository.instance.getStableById(pastPerformance?.id)
                }
                .subscribe({ stable ->
                    FullscreenFragment.show(
                        activity as MainActivity,
                        UserPastPerformanceFragment.newInstance(
                            arrayListOf(stable),
                            currentGame,
                            userHistory?.stableName
                        ),
                        null
                    )
                }, {
                    ActivityUtils.showError(context, "Unable to fetch race card")
                })

        // Added to the shared container so that onStop cancels a lookup that is still running.
        disposables.add(disposable)
    }
}
