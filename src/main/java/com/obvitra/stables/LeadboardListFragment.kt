/*
 * Shows a game's leaderboard as a list sorted by score, with the signed-in user's own rank and
 * points above it and, in one build flavor, an optional banner ad. The fragment reads its stable,
 * leaderboard entries and followed users from its arguments in onAttach, so newInstance must
 * supply them before onCreateView builds the adapter. Tapping a row fetches that stable through
 * StablesRepository and opens it full screen. Follow taps go to LeadboardListPresenter, which
 * calls back didFollowLeaderboardItem or didUnfollowLeaderboardItem to redraw the row.
 * updateLeaderboardStables later swaps in new entries and sorts them the same way.
 */
package com.obvitra.stables

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import com.obvitra.BuildConfig
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.common.AMPLITUDE_LEADERBOARD_VIEW_COMPETITOR_STABLE
import com.obvitra.common.ActivityUtils
import com.obvitra.common.UIUtils
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.models.Game
import com.obvitra.stables.components.FollowClickListener
import com.obvitra.stables.components.LeaderboardItemClickedListener
import com.obvitra.stables.components.LeaderboardListAdapter
import com.obvitra.stables.data.StablesRepository
import com.obvitra.stables.data.models.LeaderboardStable
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.UserController
import com.obvitra.user.data.models.FollowUser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class LeadboardListFragment : Fragment(),
    LeaderboardItemClickedListener,
    FollowClickListener {

    /**
     * Taken from the stable's game_obj in onAttach; the banner code reads its banner.
     */
    private var game: Game ?= null
    private var leaderboardListAdapter: LeaderboardListAdapter? = null
    var leaderboardStables: ArrayList<LeaderboardStable>? = null
    var stable: Stable? = null
    /**
     * Starts empty so the adapter always gets a list, even when no followUsers argument was given.
     */
    private var followUsers: ArrayList<FollowUser> = arrayListOf()
    /**
     * Built with this fragment so the presenter can call the did…LeaderboardItem methods back.
     */
    private val leadboardListPresenter = LeadboardListPresenter(this)
    /**
     * Holds the stable lookups started by row taps, so onDestroyView can drop them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Each argument is read only when its key is present, so a missing key leaves the field at its
     * default. game is set only together with stable.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.get("leaderboardStables")?.let {
            leaderboardStables = it as ArrayList<LeaderboardStable>
        }
        arguments?.get("stable")?.let {
            stable = it as Stable
            game =  stable?.game_obj
        }
        arguments?.get("followUsers")?.let {
            followUsers = it as ArrayList<FollowUser>
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A stable lookup still running when the view goes is dropped; a tap on a new view starts
        // a new one.
        disposables.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_leaderboard_list, container, false)

        // No list is built without a stable, because the adapter needs one. With a stable but no
        // entries, an empty list is used. The sorted copy leaves the argument list in its original
        // order; for example, scores 5, 12 and 8 are shown as 12, 8, 5.
        val stables = if (stable == null) null else {
            leaderboardStables
                ?.sortedByDescending { it.score }
                ?.let { ArrayList(it) }
                ?: arrayListOf()
        }

        leaderboardListAdapter = stables?.let {
            // stable!! holds here because stables is non-null only when stable was non-null above.
            LeaderboardListAdapter(it, this, followUsers, stable!!)
        }
        leaderboardListAdapter?.leaderboardItemClickedListener = this
        leaderboardListAdapter?.setFollowClickedListener(this)

        val layoutManager = LinearLayoutManager(context)
        // The same layout manager is read below for its orientation, which is vertical by default
        // for LinearLayoutManager.
        view.findViewById<RecyclerView>(R.id.leaderboard_list)?.apply {
            this.layoutManager = layoutManager
            this.adapter = leaderboardListAdapter
        }

        view.findViewById<RecyclerView>(R.id.leaderboard_list)?.apply {
            val dividerItemDecoration = DividerItemDecoration(this@LeadboardListFragment.context,
                layoutManager.orientation)

            addItemDecoration(dividerItemDecoration)
        }

        // Hides the banner holder for this view only; it shows again the next time the view is
        // created with a visible banner.
        view.findViewById<ImageButton>(R.id.closeAd).setOnClickListener {
            var bannerView: RelativeLayout? = null

            bannerView = view.findViewById(R.id.bannerHolder)
            bannerView?.visibility = View.GONE
        }

        view.findViewById<ImageView>(R.id.bannerAd).setOnClickListener {
            // A banner without a link opens nothing; an empty link parses to an empty Uri, and
            // starting ACTION_VIEW with it may find no handling activity.
            val link = game?.banner?.link ?: return@setOnClickListener
            val uri: Uri = Uri.parse(link)

            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        // In the "us" build the banner branch below runs; the outer else is for other builds.
        val boolValue = BuildConfig.FLAVOR == "us"
        if (boolValue){
            if (game?.banner!=null) {
                var bannerView: RelativeLayout? = null
                // A banner whose isVisibilityON() is false leaves the holder at the layout's own
                // visibility.
                if (game?.banner?.isVisibilityON() == true) {
                    bannerView = view.findViewById(R.id.bannerHolder)
                    bannerView?.visibility = View.VISIBLE
                    // The banner image is fetched on a background thread and set on the main
                    // thread once the download finishes or fails. A failed download yields a null
                    // bitmap, and the drawable is then set without an image.
                    val bannerAd = view.findViewById<ImageView>(R.id.bannerAd)
                    Thread {
                        val bitmap = getBitmapFromURL(game?.banner?.image)
                        bannerAd.post { bannerAd.background = BitmapDrawable(bannerAd.resources, bitmap) }
                    }.start()
                }
            } else{
                var bannerView: RelativeLayout? = null
                bannerView = view.findViewById(R.id.bannerHolder)
                bannerView?.visibility = View.GONE
            }
        } else {
            var bannerView: RelativeLayout? = null
            bannerView = view.findViewById(R.id.bannerHolder)
            bannerView?.visibility = View.GONE
        }

        // The horse and payout header columns show only for a LIVE game. Any other state, or a
        // missing game, hides them.
        val state = stable?.game_obj?.state
        Log.println(Log.DEBUG,"===state===", state.toString() )
        if (state == Game.State.LIVE) {
            view.findViewById<ConstraintLayout>(R.id.leaderboard_list_header)?.findViewById<TextView>(R.id
                .horse_label)?.visibility = View.VISIBLE
            view.findViewById<ConstraintLayout>(R.id.leaderboard_list_header)?.findViewById<TextView>(R.id
                .payout_label)?.visibility = View.VISIBLE
        } else {
            view.findViewById<ConstraintLayout>(R.id.leaderboard_list_header)?.findViewById<TextView>(R.id
                .horse_label)?.visibility = View.GONE
            view.findViewById<ConstraintLayout>(R.id.leaderboard_list_header)?.findViewById<TextView>(R.id
                .payout_label)?.visibility = View.GONE
        }

        // TODO: If admin user add flag here as well
        val loggedInUser = UserController.instance.loggedInUser
        // is admin skip
        if (loggedInUser != null && loggedInUser.isReadOnlyAdmin()) {
            // A read-only admin gets no rank or points, and the name slot shows a fixed label
            // instead.
            view.findViewById<ConstraintLayout>(R.id.user_stable_stats_container)
                ?.findViewById<TextView>(R.id.rank_text)?.visibility = View.GONE
            view.findViewById<ConstraintLayout>(R.id.user_stable_stats_container)
                ?.findViewById<TextView>(R.id.stable_points)?.visibility = View.GONE
            view.findViewById<TextView>(R.id.stable_name)?.text = "ADMIN - VIEW ONLY"
        } else {
            // TODO: Disable when game not live - also implement admin check on this
            view.findViewById<ConstraintLayout>(R.id.user_stable_stats_container)
                ?.findViewById<TextView>(R.id.rank_text)
                ?.text = (stable?.rank ?: 0).toString()

            // The rank set above falls back to 0 when the stable has none. A null score goes to
            // UIUtils.formatPoints as it is.
            view.findViewById<ConstraintLayout>(R.id.user_stable_stats_container)
                ?.findViewById<TextView>(R.id.stable_points)
                ?.text = UIUtils.formatPoints(stable?.score)

            // Tapping the user's own stats opens their stable. showStable does nothing for a null
            // stable or one without an id.
            view.findViewById<ConstraintLayout>(R.id.user_stable_stats_container)?.setOnClickListener {
                showStable(stable)
            }

            // update users name
            val user = UserController.instance.loggedInUser
            // With no logged-in user the name keeps the layout's text.
            if (user!=null) {
                view.findViewById<TextView>(R.id.stable_name)?.text =  user.stableName
            }
        }
        return view
    }

    /**
     * Returns null when the address fails to parse or the connection fails, because
     * MalformedURLException is an IOException and is caught. It also returns null when
     * BitmapFactory cannot decode the bytes. It must run off the main thread, as the caller in
     * onCreateView does.
     */
    private fun getBitmapFromURL(src: String?): Bitmap? {
        var myBitmap: Bitmap? = null
        try {
            val url = URL(src)
            val connection = (url.openConnection() as HttpURLConnection)
            // Permitting everything here stops StrictMode from rejecting network access on the
            // calling (background) thread. The policy is left in place for that thread after this
            // method returns.
            val permitAll : StrictMode.ThreadPolicy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(permitAll)
            connection.setDoInput(true)
            connection.connect()
            val input = connection.getInputStream()
            myBitmap = BitmapFactory.decodeStream(input)
            Log.e("Bitmap", "returned")
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return myBitmap
    }


    /**
     * Before the game starts, a logged-in user who is not a read-only admin sees an error and
     * nothing opens. Admins, and callers with no logged-in user, go on. Once the game has started,
     * or when there is no game, no check is made. A null stableId opens nothing.
     */
    override fun onLeaderboardItemClicked(stableId: Int?, stableName: String?) {
        val gameObj = stable?.game_obj
        // if game has started skip permission check
        if (gameObj == null || gameObj.isStarted) {
            // TODO: Remove permission check / disable leaderboard links until after game starts
        } else {
            val loggedInUser = UserController.instance.loggedInUser
            // is admin skip
            if (loggedInUser != null && !loggedInUser.isReadOnlyAdmin()) {
                ActivityUtils.showError(activity, "Stables will be viewable after the game has started.")
                return
            }
        }

        stableId?.let {
            // forceUpdate makes the repository refresh before looking up the id. The result comes
            // back on the main thread, and the leaderboard's name replaces the fetched stable's
            // name before it is shown. Any error shows a generic message.
            disposables.add(StablesRepository.instance
                .forceUpdate()
                .getStableById(it)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s: Stable? ->
                    s?.name = stableName
                    showStable(s, stableName)
                }) { t: Throwable? ->
                    ActivityUtils.showError(context, "Unable to Show Stable")
                })
        }
    }

    override fun onFollowClicked(leaderboardItem: LeaderboardStable) {
        // The presenter decides whether this is a follow or an unfollow and reports back through
        // one of the two methods below.
        leadboardListPresenter.toggleFollowForItem(leaderboardItem)
    }

    fun didUnfollowLeaderboardItem(leaderboardItem: LeaderboardStable?) {
        // The row is redrawn even if the fragment is detached; only the message is skipped when
        // there is no activity.
        leaderboardListAdapter?.redrawItem(leaderboardItem)
        ActivityUtils.showMsg(activity ?: return, "You have unfollowed ${leaderboardItem?.stable_name}")
    }

    fun didFollowLeaderboardItem(leaderboardItem: LeaderboardStable?) {
        leaderboardListAdapter?.redrawItem(leaderboardItem)
        ActivityUtils.showMsg(activity ?: return, "You are now following ${leaderboardItem?.stable_name}")
    }

    /**
     * An analytics event is logged only when the stable has an owner id and that id is not the
     * logged-in user's. For example, owner 7 viewed by user 7 logs nothing, while owner 7 with
     * nobody logged in logs the event. The host activity must be a MainActivity for the cast to
     * succeed.
     */
    private fun showStable(stable: Stable?, stableName: String? = null) {
        if (stable == null || stable.id==null) return
        val fragment = StablesFragment.newInstance(stable, stableName)
        stable.user?.let {
            val loggedInUserId = UserController.instance.loggedInUser?.id
            if (loggedInUserId == null || it != loggedInUserId) {
                Amplitude.getInstance().logEvent(AMPLITUDE_LEADERBOARD_VIEW_COMPETITOR_STABLE)
            }
        }
        FullscreenFragment.show((activity as MainActivity), fragment, null)
    }

    /**
     * The field keeps the list in the order it was given, while the adapter gets a copy sorted by
     * descending score. A null list leaves the adapter unchanged. When no adapter was built
     * because there was no stable, only the field changes.
     */
    fun updateLeaderboardStables(newLeaderboardStables: ArrayList<LeaderboardStable>?) {
        leaderboardStables = newLeaderboardStables
        newLeaderboardStables?.let {
            leaderboardListAdapter?.leaderboardStables =
                ArrayList(
                    it.sortedByDescending { stable ->
                        stable.score
                    })
            leaderboardListAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Adds 80 pixels of space below the last item only. With 10 items in state.itemCount, only
     * position 9 gets the bottom offset.
     */
    class BottomItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildAdapterPosition(view)
            val itemCount = state.itemCount
            if (position == itemCount - 1) {
                outRect.bottom = 80
            }
        }
    }

    companion object {
        /**
         * Stores the three values as Serializable under the keys onAttach reads back. A null
         * stable leaves the fragment without an adapter or its own stats.
         */
        fun newInstance(stable: Stable?, leaderboardStables: ArrayList<LeaderboardStable>, followUsers: ArrayList<FollowUser>) =
            LeadboardListFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("stable", stable)
                    putSerializable("leaderboardStables", leaderboardStables)
                    putSerializable("followUsers", followUsers)
                }
            }
    }
}
