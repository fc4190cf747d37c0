/*
 * Shows one runner's detail screen: saddle-cloth colours, ownership share while the game is live,
 * career and rank stats, connections, up to five recent past performances, and a follow toggle.
 * newInstance packs the arguments into a Bundle, and onAttach reads them back. onCreateView then
 * either refetches the runner and calls setupView on the main thread, or calls setupView at once
 * with the runner it was given. setupView starts a follow lookup whose result sets
 * isFollowingHorse and followId before setupFollowButton wires the click, and each successful
 * follow or unfollow flips those fields. onRunnerItemAdded forwards additions to
 * onRunnerSelectedListener.
 */
package com.obvitra.stables

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvitra.BuildConfig
import com.obvitra.CommonUIUtils
import com.obvitra.HorseDetailUtils
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.common.ActivityUtils
import com.obvitra.common.UIUtils
import com.obvitra.common.fragments.FullscreenFragment
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.models.Runner
import com.obvitra.racecards.data.source.RacecardRepository
import com.obvitra.stables.components.OnRunnerItemSelectedListener
import com.obvitra.stables.components.OnRunnerSelected
import com.obvitra.stables.components.RacecardRunnerItem
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.UserController
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.Follow
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import kotlin.math.roundToInt
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class HorseDetailsFragment : FullscreenFragment(), OnRunnerItemSelectedListener {

    /**
     * Read from the arguments, then replaced by the refetched runner when the reload succeeds.
     */
    internal var runner: Runner? = null

    /**
     * When null, the stats container is hidden and game is null in setupView, so the harness
     * colours and the live ownership figures are skipped.
     */
    private var stable: Stable? = null
    /**
     * newInstance always writes this flag, so the argument value replaces this default.
     */
    private var reloadRunner = true
    /**
     * Used by onRunnerItemAdded to find the paired entries of a coupled runner.
     */
    var runnersList: List<Runner>? = null
    private var racecardSection: RacecardRunnerItem? = null
    var onRunnerSelectedListener: OnRunnerSelected? = null
    var onRunnerAddedListener: OnRunnerItemSelectedListener? = null
    /**
     * Id of the follow record, taken from the search result or the follow response; the unfollow
     * call needs it.
     */
    private var followId: Int? = null
    /**
     * Decides whether a click on the follow button unfollows or follows.
     */
    internal var isFollowingHorse = false
    /**
     * Only set and used in the US flavor branch of setupView.
     */
    private var textColor: Int? = null
    /**
     * Both ownership strings are rebuilt on every setupView call while the game is live.
     */
    private var calculatePercentOwnership: String? = null
    private var calculateOwnershipFraction: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Runners travel as an array of SerializableRunner. The safe cast gives null when the key
        // is missing or holds another type, so runnersList is then null.
        val serializedRunnersList = arguments?.getSerializable("runnersList") as? Array<SerializableRunner>
        runnersList = serializedRunnersList?.map { it.runner }
        arguments?.let {
            // Keys that are absent or hold null leave the field defaults untouched; a present
            // value of the wrong type throws on the cast.
            it.get("runner")?.let { value -> runner = value as Runner }
            it.get("stable")?.let { value -> stable = value as Stable }
            it.get("reloadRunner")?.let { value -> reloadRunner = value as Boolean }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_horse_details,
            container, false)

        val breederRow = view.findViewById<LinearLayout>(R.id.breederRow)
        // The breeder row is always hidden here; setupView never shows it again.
        breederRow.visibility = View.GONE

        // The reload path needs a runner with a non-null id in the arguments.
        if (reloadRunner) {
            val runner_id = runner!!.id!!

            // Fetches on the IO scheduler and delivers on the main thread. The view is returned
            // first and filled in later, once the fetched runner arrives.
            RacecardRepository.instance.getRunnerById(runner_id, true, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { t -> Log.i("Horse Details", "Unable to fetch runner: $t") }
                .subscribe({ runner ->
                    this.runner = runner
                    setupView(view, runner)
                }, { error ->
                    Log.d("HorseDetailsFragment", "Error: " + error)
                    // setupView is not called on failure, so the scroll view keeps its layout
                    // visibility and none of the fields are filled.
                    ActivityUtils.showError(context, "Unable to fetch runner")
                })

        } else {
            // Without a reload the view is filled at once; if no runner was passed, nothing is
            // filled.
            runner?.let { setupView(view, it) }
        }

        return view
    }

    private fun showStatsDescription() {
        // Opened by a click on any of the speed, value or risk pills.
        val modalFragment = HDStatsDescriptionFragment.newInstance()
        show(activity as MainActivity, modalFragment, null)
    }

    /**
     * Fills every section from the given runner. ctx is null when the fragment is detached, and
     * the steps that need it are then skipped.
     */
    fun setupView(view: View, runner: Runner) {
        val game = stable?.game_obj

        val ctx = context

        // Made visible here so the content only shows once there is a runner to display.
        view.findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE

        view.findViewById<TextView> (R.id.salaryLabel).text = CommonUIUtils.CURRENCY_FORMATTER.format(
            runner.salary)
        view.findViewById<TextView> (R.id.oddsLabel).text = runner.odds
        view.findViewById<TextView> (R.id.raceCardNumber)?.text = runner.program_number



        // Race 5, for example, shows as "R5".
        view.findViewById<TextView>(R.id.raceNumber)?.text = "R" + runner.race_number
        view.findViewById<TextView>(R.id.horseNameLabel)?.text = runner.name

        // Chooses the saddle-cloth background and text colour below.
        val programNumberInt = runner.getProgramNumberAsInt()

        if (ctx != null) {
            // Fills the profile section only when a context is available.
            HorseDetailUtils.getHorseDetailProfile(view, runner, ctx)
        }




        // Saddle cloth colors
        if (BuildConfig.FLAVOR == "us") {
            // US
            if (ctx != null) {
                // US harness: program numbers 12 and 10 get their own diagonal drawables, and
                // every other number uses the harness colour table.
                if (true == game?.isGameHarness) {
                    // US harness

                    if (programNumberInt == 12) {
                        view.findViewById<LinearLayout>(R.id.race_info_container)?.background =
                            ContextCompat.getDrawable(ctx, R.drawable.diagonal_color)
                    } else if (programNumberInt == 10) {
                        view.findViewById<LinearLayout>(R.id.race_info_container)?.background =
                            ContextCompat.getDrawable(ctx, R.drawable.diagonal_color_saddle10)
                    } else {
                        view.findViewById<LinearLayout>(R.id.race_info_container)?.background =
                            UIUtils.getSaddleClothColorForHarness(
                                ctx,
                                programNumberInt
                            )
                    }
                    // Text color for race and cardnumber

                    textColor = UIUtils.getSaddleClothTextColorForHarness(ctx, programNumberInt)

                } else {
                    // US non-harness game

                    view.findViewById<LinearLayout>(R.id.race_info_container)?.background =
                        UIUtils.getSaddleClothColor(ctx,
                            programNumberInt)
                    // Text color for race and cardnumber

                    textColor = UIUtils.getSaddleClothTextColor(ctx, programNumberInt)
                }
                // textColor was set by whichever US branch ran just above, so it is non-null here.
                view.findViewById<TextView>(R.id.raceNumber)?.setTextColor(textColor!!)
                view.findViewById<TextView> (R.id.raceCardNumber)?.setTextColor(textColor!!)

            }

        } else {
            if (ctx != null) {
                // Outside the US flavor the colours of program number 2 are used for every runner,
                // whatever its program number.
                val color = UIUtils.getSaddleClothColor(ctx, 2)
                view.findViewById<LinearLayout>(R.id.race_info_container)?.background =
                    color

                val saddleClothTextColor = UIUtils.getSaddleClothTextColor(ctx, 2)
                view.findViewById<TextView>(R.id.raceNumber)?.setTextColor(saddleClothTextColor)
                view.findViewById<TextView> (R.id.raceCardNumber)?.setTextColor(saddleClothTextColor)

            }
        }


        Log.e("gameState", "gameState: "+ game?.state)

        // Ownership figures are shown only while the game is LIVE; in any other state both fields
        // are blanked.
        if (game?.state == Game.State.LIVE) {
            //  obvitra owner count details
            val obviTraOwnerCount = runner?.stable_count


            //  Total Game stable count
            val totalNumberOfStables = runner?.total_stables


            // Both counts must be positive, which also keeps the division away from zero. For
            // example, 3 of 8 stables gives 3/8*100 = 37.5, which roundToInt makes 38, shown as
            // "38 %" and "3 / 8".
            if (obviTraOwnerCount != null && totalNumberOfStables != null &&
                obviTraOwnerCount > 0 && totalNumberOfStables > 0) {

                //  Percent Ownership of ObviTra
                val calPerOwnership = ((obviTraOwnerCount.toDouble() / totalNumberOfStables.toDouble()) * 100.0).roundToInt()
                calculatePercentOwnership = "$calPerOwnership %"
                calculateOwnershipFraction = "$obviTraOwnerCount / $totalNumberOfStables"
            } else {
                //  No usable counts: show empty ownership values
                calculatePercentOwnership = ""
                calculateOwnershipFraction = ""
            }

            view.findViewById<TextView>(R.id.percentOwnership)?.text = calculatePercentOwnership
            view.findViewById<TextView>(R.id.ownershipFraction)?.text = calculateOwnershipFraction

        } else {
            //  Show empty strings when the game is not live
            view.findViewById<TextView>(R.id.percentOwnership)?.text = ""
            view.findViewById<TextView>(R.id.ownershipFraction)?.text = ""
        }


        // The follow lookup runs only when the runner has an external_id; without one, no click
        // listener is ever set on the follow button.
        runner.external_id?.let { externalId ->
            UsersApiClient.getInstance().searchHorseFollows(externalId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ searchHorseFollows ->
                    // The answer can come after the fragment is detached; there is nothing to show then.
                    val context = context ?: return@subscribe

                    // Revealed only once the lookup answers.
                    view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.VISIBLE

                    // Any result means the user already follows this horse; the first result's id
                    // is kept for a later unfollow.
                    if (searchHorseFollows.results.count() > 0) {
                        isFollowingHorse = true

                        val drawable = ContextCompat.getDrawable(context, R.drawable.checkmark_following)
                        view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(drawable)
                        view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.VISIBLE
                        followId = searchHorseFollows.results.first().id

                    } else {
                        isFollowingHorse = false

                        val drawable = ContextCompat.getDrawable(context, R.drawable.binoculars)
                        view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(drawable)
                        view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.VISIBLE
                    }
                    // The listener is attached only after a successful lookup, so isFollowingHorse
                    // matches the server before the first click. A failed lookup hides the image
                    // and wires no listener.
                    setupFollowButton(view)

                }, { error ->
                    view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.INVISIBLE
                })
        }


        // Without a stable the salary and selection stats have nothing to show.
        if (stable == null) {
            view.findViewById<LinearLayout>(R.id.statsContainer)?.visibility = View.GONE
        } else {

            val selectedCountElmt = view.findViewById<TextView>(R.id.selectedCount)
            selectedCountElmt?.run {
                // With 4 runners picked and a limit of 6 this reads "4/6"; DEFAULT_RUNNER_LIMIT is
                // used when there is no game or no runner_limit.
                text = "${stable?.getRunnerCount()}/${game?.runner_limit ?: DEFAULT_RUNNER_LIMIT}"
            }

            val salaryRemainingElmt = view.findViewById<TextView>(R.id.salaryRemaining)
            salaryRemainingElmt?.run {
                // Remaining and average salary come from the stable and are formatted as currency.
                text = CommonUIUtils.CURRENCY_FORMATTER.format(stable?.remainingSalary())
            }

            val averageCostElmt = view.findViewById<TextView>(R.id.averageHorseCost)
            averageCostElmt?.run {
                text = CommonUIUtils.CURRENCY_FORMATTER.format(stable?.averageSalaryPerHorse())
            }

            val statsContainerElmt = view.findViewById<LinearLayout>(R.id.statsContainer)
            statsContainerElmt?.run {
                statsContainerElmt.visibility = View.VISIBLE
            }
        }

        val startsElmt = view.findViewById<TextView>(R.id.startsLabel)
        startsElmt.run {
            // Missing career stats show 0 for starts, wins, seconds and thirds alike.
            text = (runner.career_stats?.starts ?: 0).toString()
        }

        val firstsElmt = view.findViewById<TextView>(R.id.firstPlacesLabel)
        firstsElmt.run {
            text = (runner.career_stats?.wins ?: 0).toString()
        }

        val secondsElmt = view.findViewById<TextView>(R.id.secondPlacesLabel)
        secondsElmt.run {
            text = (runner.career_stats?.seconds ?: 0).toString()
        }

        val thirdsElmt = view.findViewById<TextView>(R.id.thirdPlacesLabel)
        thirdsElmt.run {
            text = (runner.career_stats?.thirds ?: 0).toString()
        }

        // SPEED RANK PILL:
        // Speed rank number
        val speedRank = runner.runner_stats?.speed?.rank ?: "N/A"
        // "N/A" stands in for a missing speed rank and also selects the detail text below.
        view.findViewById<TextView>(R.id.custom_stats_speed_rank_txt).text = speedRank
        // Speed rank detail
        val txtView =
            view.findViewById<TextView>(R.id.custom_stats_speed_rank_denominator)
        // Without a rank, the detail shows the stats' own detail or "not enough data". Otherwise
        // the denominator is formatted into a string resource, which gives null text when the
        // activity is gone.
        val speedRankDetail =
            if (speedRank == "N/A") {
                runner.runner_stats?.speed?.detail ?: "not enough data"
            } else {
                activity?.resources?.getString(R.string.custom_stats_denominator,
                    runner.runner_stats?.speed?.denominator)
            }
        txtView.text = speedRankDetail

        // VALUE RANK PILL:
        // Value rank number
        val valueRank = runner.runner_stats?.value?.rank ?: "N/A"
        // Same scheme as the speed pill, using the value stats.
        view.findViewById<TextView>(R.id.custom_stats_value_rank_txt).text = valueRank
        // Value rank detail
        val txtViewVR =
            view.findViewById<TextView>(R.id.custom_stats_value_rank_denominator)
        val vrDetails =
            if (valueRank == "N/A") {
                runner.runner_stats?.value?.detail ?: "not enough data"
            } else {
                activity?.resources?.getString(R.string.custom_stats_denominator,
                    runner.runner_stats?.value?.denominator)
            }
        txtViewVR.text = vrDetails


        // RISK PILL:
        // Risk score
        val riskScore = runner.runner_stats?.risk?.toLowerCase() ?: "0"
        // The number shown is averageSDPoint, while the colour comes from the lowercased risk
        // level; a missing risk becomes "0" and takes the fallback style.
        view.findViewById<TextView>(R.id.custom_stats_risk_txt).text =
            runner.runner_stats?.averageSDPoint?.toString() ?: "N/A"

        if (ctx != null) {
            // Risk score colored decor
            val scoreBg = when (riskScore) {
                "medium" -> R.drawable.sd_rounded_bg_yellow_no_stroke
                "low" -> R.drawable.sd_rounded_bg_green_no_stroke
                "high" -> R.drawable.sd_rounded_bg_red_no_stroke
                else -> R.drawable.sd_rounded_bg_primary_alpha
            }
            view.findViewById<TextView>(R.id.custom_stats_risk_txt).background =
                ContextCompat.getDrawable(ctx, scoreBg)
            // The three coloured risk backgrounds get black text, and the fallback background gets
            // white text.
            val scoreTxtColor = when (riskScore) {
                "high", "low", "medium" -> R.color.basic_black
                else -> R.color.basic_white
            }
            view.findViewById<TextView>(R.id.custom_stats_risk_txt).setTextColor(ContextCompat.getColor(ctx, scoreTxtColor))
        }


        // CLICK EVENTS
        view.findViewById<LinearLayout>(R.id.custom_stats_speed_rank_pill)?.setOnClickListener {
            // All three pills open the same description modal.
            showStatsDescription()
        }
        view.findViewById<LinearLayout>(R.id.custom_stats_value_rank_pill)?.setOnClickListener {
            showStatsDescription()
        }
        view.findViewById<LinearLayout>(R.id.custom_stats_risk_pill)?.setOnClickListener {
            showStatsDescription()
        }
        view.findViewById<LinearLayout>(R.id.drf_logo_link)?.setOnClickListener {
            // Opens the link with ACTION_VIEW, so the system picks a browser to handle it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://promos.drf.com/obvitra")))
        }

        val earningsLabel = view.findViewById<TextView>(R.id.lifetimeEarningsLabel)
            .run {
                // Missing earnings are formatted as zero currency.
                val earnings: Number = runner?.career_stats?.earnings ?: 0
                text = CommonUIUtils.CURRENCY_FORMATTER.format(earnings)
            }

        val pedigreeLabel = view.findViewById<TextView>(R.id.pedigreeLabel)
            .run {
                text = HorseDetailUtils.getPedgree(runner)
            }

        // Harness and press-association games label the rider "Driver"; all other games, and a
        // missing game, say "Jockey".
        if (game?.isGameHarness == true) {
            view.findViewById<TextView>(R.id.jockey_text).text = "Driver"
        } else if (game?.isGamePressAssociation == true) {
            view.findViewById<TextView>(R.id.jockey_text).text = "Driver"
        } else {
            view.findViewById<TextView>(R.id.jockey_text).text = "Jockey"
        }

        val jockeyLabel = view.findViewById<TextView>(R.id.jockeyLabel)
            .run {
                text = runner.jockey
            }

        val trainerLabel = view.findViewById<TextView>(R.id.trainerLabel)
            .run {
                text = runner.trainer
            }

        val ownersLabel = view.findViewById<TextView>(R.id.ownersLabel)
            .run {
                text = runner.owner
            }

        // The eight columns form one table; the child at a given index in each column is one cell
        // of the same row.
        val dateColumn = view.findViewById<LinearLayout>(R.id.dateRacesColumn)
        val trackColumn = view.findViewById<LinearLayout>(R.id.trackRacesColumn)
        val raceColumn = view.findViewById<LinearLayout>(R.id.raceRacesColumn)
        val distanceColumn = view.findViewById<LinearLayout>(R.id.distanceRacesColumn)
        val surfaceColumn = view.findViewById<LinearLayout>(R.id.surfaceRacesColumn)
        val finishColumn = view.findViewById<LinearLayout>(R.id.finishRacesColumn)
        val classColumn = view.findViewById<LinearLayout>(R.id.classColumn)
        val beyerColumn = view.findViewById<LinearLayout>(R.id.bayerFigColumn)
        // counter is raised before each use, so the first race goes to child 1 and the header
        // child stays as it is. rowNum caps the table at five rows.
        var counter = 0
        var rowNum = 0

        // Fill at most the five most recent past performances (row 0 is the header)
        runner.past_performance!!.sortedByDescending { it.date }.forEach { race ->
            if (rowNum < 5) {
                counter += 1

                // Each column needs at least six children, and those at indexes 1 to 5 must be
                // TextViews, or the cast fails.
                val dateRaces = dateColumn.getChildAt(counter) as TextView
                val trackRaces = trackColumn.getChildAt(counter) as TextView
                val raceRaces = raceColumn.getChildAt(counter) as TextView
                val distanceRaces = distanceColumn.getChildAt(counter) as TextView
                val surfaceRaces = surfaceColumn.getChildAt(counter) as TextView
                val finishRaces = finishColumn.getChildAt(counter) as TextView
                val classRaces = classColumn.getChildAt(counter) as TextView
                val beyerRaces = beyerColumn.getChildAt(counter) as TextView

                // A race without a date leaves the date cell with null text.
                val dateString = race.date?.let { CommonUIUtils.dateFormat.format(it) }
                dateRaces.text = dateString
                trackRaces.text = race.race?.track?.uppercase()
                raceRaces.text = race.race?.type
                distanceRaces.text = race.distance?.let {
                    HorseDetailUtils.changeDistanceToMileFurlong(it)
                }
                // A missing surface is passed on as an empty string rather than null.
                surfaceRaces.text = HorseDetailUtils.getSurfaceString(race.surface ?: "")
                classRaces.text = race.horseClass ?: "---"
                beyerRaces.text = race.beyer_Figure?.toString() ?: "---"

                // The finish cell is written only when both position and lengths are non-empty.
                // For example, "2" and "3" show as 2 with a small superscript 3; otherwise the
                // cell keeps its layout text.
                if ((race.finish?.position?.length ?: 0) > 0
                    && (race.finish?.lengths?.length ?: 0) > 0) {
                    val position = race.finish?.position + "<small><sup>" + race.finish?.lengths + "</sup></small>"
                    finishRaces.text = Html.fromHtml(position)
                }
                rowNum++
            }
        }
    }

    /**
     * The click handler reads isFollowingHorse at click time, so each click uses the state left by
     * the previous success.
     */
    fun setupFollowButton(view: View) {
        view.findViewById<RelativeLayout>(R.id.follow_button).
        setOnClickListener {

            if (isFollowingHorse) {
                // followId was set on every path that made isFollowingHorse true, either from the
                // lookup or from a follow response.
                UsersApiClient.getInstance().unfollowHorse(followId!!).enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        // An error status is a failed unfollow; nothing to show once the fragment is detached.
                        if (!response.isSuccessful) return onFailure(call, HttpException(response))
                        // The button is updated only while the fragment still has a context.
                        val context = context ?: return

                        val drawable = ContextCompat.getDrawable(context, R.drawable.binoculars)
                        view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(drawable)
                        view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.VISIBLE
                        // The state flips only after a successful response, so the next click
                        // follows again.
                        isFollowingHorse = false
                        (activity as MainActivity).showMsg("You have unfollowed " + this@HorseDetailsFragment.runner?.name)
                    }

                    // Both network failures and error statuses end here; the following state is
                    // left unchanged.
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.VISIBLE
                        ActivityUtils.showError(context, "Unable to unfollow horse")
                    }
                })
            } else {
                // Builds a follow record that pairs the logged-in user's id with the horse's
                // external_id.
                UsersApiClient.getInstance().followHorse(Follow(id = null,
                    ownerId = UserController.instance.loggedInUser?.id,
                    horseId = this.runner?.external_id,
                    userId = null))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ following ->
                        // Nothing to show once the fragment is detached.
                        val context = context ?: return@subscribe

                        val drawable = ContextCompat.getDrawable(context, R.drawable.checkmark_following)
                        view.findViewById<ImageView>(R.id.follow_button_image_view).setImageDrawable(drawable)
                        view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.VISIBLE
                        isFollowingHorse = true
                        // The new record's id is kept so that the next click can unfollow it.
                        followId = following.id
                        ((activity as MainActivity).showMsg("You are now following " + this@HorseDetailsFragment.runner?.name))
                    }, {
                        // On failure the following state is left as it was and the icon stays
                        // visible.
                        view.findViewById<ImageView>(R.id.follow_button_image_view).visibility = View.VISIBLE
                        ActivityUtils.showError(context, "Unable to follow horse")
                    })
            }

        }
    }
    companion object {
        /**
         * Puts runner, stable, runner list and reload flag into the Bundle under the keys onAttach
         * reads. The listener is not in the Bundle; it is set directly on the new instance.
         */
        fun newInstance(
                runner: Runner?,
            stable: Stable?,
                runnersList: List<Runner>?,
                onRunnerSelectedListener: OnRunnerSelected?,
                reloadRunner: Boolean = true)
                : HorseDetailsFragment {
            val args = Bundle()
            args.putSerializable("runner", runner)
            args.putSerializable("stable", stable)
            // Each runner is wrapped in SerializableRunner and put in an array so the list fits
            // the Serializable type; a null list stays null.
            args.putSerializable("runnersList", runnersList?.map { SerializableRunner(it) }?.toTypedArray() as Serializable?)
            args.putSerializable("reloadRunner", reloadRunner)

            return HorseDetailsFragment().apply {
                arguments = args
                this.onRunnerSelectedListener = onRunnerSelectedListener
            }
        }

        /**
         * Wrapper that lets each runner go into the argument Bundle as one element of a
         * Serializable array.
         */
        data class SerializableRunner(val runner: Runner) : Serializable
    }

    override fun onRunnerItemSelected(runner: Runner?) {
        TODO("Not yet implemented")
    }

    /**
     * Forwards the added runner to onRunnerSelectedListener. A coupled runner is passed with its
     * paired entries from runnersList, and any other runner goes to onRunnerAdded. Nothing happens
     * when there is no listener.
     */
    override fun onRunnerItemAdded(runner: Runner?) {
        Log.e("GamesRepository","===runnersList===: "+ runnersList)
        onRunnerSelectedListener?.run {
            if (runner?.coupled == true) {
                onCoupledRunnerAdded(runner, runner.pairedEntriesIn(runnersList!!))
            } else {
                onRunnerAdded(runner)
            }
        }
    }

    private fun addRunnerToRacecard(runner: Runner) {
    }

}
