/*
 * Models a user's stable in a game as a serializable record of runner ids and scoring fields, and
 * works out its status when asked. Each read of runnerObjects or game_obj blocks on the racecard
 * or games repository, so every check built on them repeats those lookups on the calling thread.
 * Salary, completeness and scratch checks build on those lookups. getState combines them with the
 * game's state, is_valid_at_start and the global editing flag. isEditable and the
 * scratch-replacement check then read getState.
 */
package com.obvitra.stables.data.models

import com.google.gson.annotations.SerializedName
import com.obvitra.games.data.GamesRepository
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.models.Runner
import com.obvitra.racecards.data.source.RacecardRepository
import com.obvitra.user.UserController

import java.io.Serializable
import java.util.Date

/**
 * The runners field holds only runner ids. Runner details are loaded from the repository whenever
 * they are needed.
 */
data class Stable(
    var id: Int? = null,
    @SerializedName("game") var game_id: Int? = null,
    var user: Int? = null,
    var name: String? = null,
    var runners: ArrayList<Int>? = ArrayList<Int>(),
    var score: Float? = null,
    var rank: Int? = null,
    var is_valid_at_start: Boolean? = false,
    var scratch_limit_reached: Boolean? = false,
    var scratches_at_finish: Boolean? = false,
    var stable_count_at_finish: Int? = null,
    var created_at: Date? = null,
    var updated_at: Date? = null,
    var is_submitted: Boolean? = false,
    var replaced_scratches_count: Int? = null
    ) : Serializable {

    val runnerObjects: ArrayList<Runner>
        get() {
            val rc = RacecardRepository.instance
            val rs = arrayListOf<Runner>()

            // Looks up each id in stored order and waits for the first emitted runner before
            // moving on to the next id.
            this.runners?.forEach { rs.add(rc.getRunnerById(it, true).blockingFirst()) }
            return rs // blocks the calling thread
        }

    val game_obj: Game?
        get() {
            return GamesRepository.instance.getGameById(this.game_id).blockingFirst() // blocks the calling thread
        }

    fun displayName(): String {
        return this.name ?: UserController.instance.loggedInUser?.stableName ?: "Unnamed Stable"
    }

    fun isEditable(): Boolean {
        val user = UserController.instance.loggedInUser

        // Only the owner who is not a read-only admin may edit, and only before the start or while
        // replacing a scratch.
        return if (isOwnedByLoggedInUser() && user != null && !user.isReadOnlyAdmin())
            getState() in arrayOf(State.NOT_STARTED_AND_INVALID, State.NOT_STARTED_AND_VALID, State.STARTED_AND_IS_REPLACING_SCRATCH)
        else
            false
    }

    fun isOwnedByLoggedInUser(): Boolean {
        // With no logged-in user this compares user with null, so a stable whose user is null
        // counts as owned.
        return this.user == UserController.instance.loggedInUser?.id
    }

    fun isStartedAndCanReplaceScratch(): Boolean {
        return isOwnedByLoggedInUser() && getState() in arrayOf(State.STARTED_AND_IS_REPLACING_SCRATCH, State.STARTED_AND_NEEDS_SCRATCH_REPLACEMENT)
    }

    fun isValid(): Boolean {
        return isComplete() && scrachCount() <= MAX_SCRATCHES
    }

    fun isComplete(): Boolean {
        val emptyRunners = numberOfEmptyRunners()
        // A null slot count, which happens when the game cannot be loaded, means the stable is
        // incomplete. Going over the salary cap also makes it incomplete.
        return emptyRunners != null && emptyRunners == 0 && remainingSalary() >= 0
    }

    fun isFinished(): Boolean {
        return this.game_obj?.finished ?: false
    }

    fun isDisqualified(): Boolean {
        return (getState() == State.STARTED_AND_DISQUALIFIED || getState() == State.FINISHED_AND_DISQUALIFIED)
    }

    fun isWinner(): Boolean {
        val game = this.game_obj
        val state = game?.state ?: Game.State.UNKNOWN

        if (state == Game.State.FINISHED) {
            val winnerLimit: Int = this.game_obj?.winner_limit ?: 0
            val rank: Int = this.rank ?: -1
            // Ranks from 0 through winner_limit are inclusive. For example, with winner_limit 3 a
            // rank of 3 wins. A null rank becomes -1 and never wins.
            return rank >= 0 && rank <= winnerLimit
        }

        return false
    }

    fun getRunnerCount(): Int {
        // Paired entries share one slot. For example, 6 runner ids that include one coupled pair
        // count as 5.
        return if (this.runners == null) 0 else this.runners?.size!! - this.numberOfPairedEnteries()
    }

    var _numberOfPairedEnteries: Int? = null

    /**
     * Counts neighbours that are paired after the standard sort. This relies on coupled runners
     * sorting next to each other. A run of three coupled runners adds 2. The count is recomputed
     * on every call and stored in _numberOfPairedEnteries.
     */
    fun numberOfPairedEnteries(): Int {
        var count = 0
        var previous: Runner? = null

        val sortedRunners = Runner.sort(this.runnerObjects, Runner.Companion.SortOptions.standard, true, false)
        sortedRunners.forEach {
            if (previous != null && it.isPairedWith(previous!!))
                count++

            previous = it
        }

        _numberOfPairedEnteries = count
        return count
    }

    // Excludes paired entries & enteries
    fun scrachCount(): Int {
        // A scratched runner counts 1 only when none of its paired entries in this stable is still
        // running. For example, a scratched half of a coupled pair whose partner runs counts 0.
        return this.runnerObjects
                        .filter { it.scratched == true }
                        .map {  // go through it again, if it's coupled and the other haven't then take one off
                                if (it.pairedEntriesIn(this.runnerObjects).any { it.scratched == false } == false)
                                    1
                                else
                                    0 }.sum()
    }

    fun remainingSalary(): Double {
        // A missing game or cap becomes 0, so any salary at all leaves a negative remainder.
        val stableSalaryCap : Int = (this.game_obj?.salary_cap ?: 0)
        return (stableSalaryCap - runnerSalaryTotal())
    }

    // Excludes paired runners
    fun runnerSalaryTotal(): Double {
        return this.runnersExcludingPairedEntries().sumByDouble { (it.salary ?: 0).toDouble() }
    }

    fun remainingSalaryPerHorse(): Double {
        // A null slot count divides by 1.0, so the result is just the remaining salary.
        return remainingSalary() / (numberOfEmptyRunners()?.toDouble() ?: 1.0)
    }

    fun averageSalaryPerHorse(): Double {
        // The guard returns 0.0 for an empty stable instead of dividing by zero.
        return if (getRunnerCount() > 0)  runnerSalaryTotal() / getRunnerCount().toDouble() else 0.0
    }

    fun runnersExcludingPairedEntries(): ArrayList<Runner> {
        // Runners are ordered by program number, and a runner is dropped if it is paired with any
        // earlier one. Only the lowest-numbered runner of each coupled group is kept. For example,
        // 4, 5 and 7 with 5 paired to 4 keep 4 and 7.
        val runners = this.runnerObjects.sortedBy { it.getProgramNumberAsInt() }
        val runnersWithoutEntries = ArrayList<Runner>()

        runners.forEachIndexed { index, runner ->
            if (index == 0) {
                runnersWithoutEntries.add(runner)
            } else {
                // Check if runner is within the first "index/runner number" range paired with another lower runner
                var hasBeenPaired : Boolean = false
                for (i in 0 until index) {
                    if (runner.isPairedWith(runners[i]))
                        hasBeenPaired = true
                }

                if (!hasBeenPaired)
                    runnersWithoutEntries.add(runner)
            }
        }

        return runnersWithoutEntries
    }

    fun numberOfEmptyRunners(): Int? {
        // The result is null when the game cannot be loaded. It can go negative if more runners
        // are picked than the game allows.
        return (game_obj?.numberOfRunners())?.minus(this.getRunnerCount())
    }

    fun hasScractchAndCanReplace(): Boolean {
        // Complete stable with an uncoupled scratch while a next race remains
        return isComplete() && hasNonCoupledScratch() && this.game_obj?.nextRace != null
    }

    fun hasNonCoupledScratch(): Boolean {
        return this.runnerObjects
                        .filter { it.scratched == true }
                        .any {  it.pairedEntriesIn(this.runnerObjects).any { it.scratched == false } == false }
    }

    /**
     * Disqualified states use codes 101 and 102, apart from the progress codes 0 to 7.
     */
    enum class State(var state: Int) {
        UNKNOWN(0),
        NOT_STARTED_AND_VALID(1),
        NOT_STARTED_AND_INVALID(2),
        STARTED_AND_VALID(3),
        STARTED_AND_NEEDS_SCRATCH_REPLACEMENT(4),
        STARTED_AND_IS_REPLACING_SCRATCH(5),
        FINAL_RESULTS_PENDING(6), // Race finished, but we don't know the state yet
        FINISHED(7),
        // Disqualified states, derived from is_valid_at_start
        STARTED_AND_DISQUALIFIED(101),
        FINISHED_AND_DISQUALIFIED(102)
    }

    fun getState(): State {
        // Read once per call from the global controller. The same flag applies to every stable.
        val isReplacingScratch = UserController.instance.isEditingStable

        // A null game or an unmatched game state falls through to UNKNOWN.
        when (game_obj?.state) {
            Game.State.NOT_STARTED ->
                return when(isValid()) {
                    true -> State.NOT_STARTED_AND_VALID
                    else -> State.NOT_STARTED_AND_INVALID
                }

            Game.State.LIVE -> {
                // Disqualification is checked first, so none of the later live branches can
                // override it.
                if (is_valid_at_start == false)
                    return State.STARTED_AND_DISQUALIFIED

                // Already disqualified but not submitted edits yet
                if (isValid() == false && is_valid_at_start == false)
                    return State.STARTED_AND_DISQUALIFIED

                // Has non-coupled scratched runners
                if (isComplete() && hasScractchAndCanReplace() && !isReplacingScratch)
                    return State.STARTED_AND_NEEDS_SCRATCH_REPLACEMENT

                // replacing a scratched runner
                if (isReplacingScratch && is_valid_at_start == true)
                    return State.STARTED_AND_IS_REPLACING_SCRATCH

                // The original happy case
                if (isComplete())
                    // A live stable that is incomplete and matches no branch above ends up as
                    // UNKNOWN.
                    return if (is_valid_at_start == false) State.STARTED_AND_DISQUALIFIED else State.STARTED_AND_VALID
            }

            Game.State.RESULTS_PENDING ->
                return if (is_valid_at_start == false)
                    State.STARTED_AND_DISQUALIFIED
                else
                    State.FINAL_RESULTS_PENDING
            // A cancelled game reports the same states as a finished one.
            Game.State.FINISHED, Game.State.CANCELLED ->
                return if (is_valid_at_start == false)
                    State.FINISHED_AND_DISQUALIFIED
                else
                    State.FINISHED

            else -> {}
        }

        return State.UNKNOWN
    }

    fun init() {
    }

    companion object {
        /**
         * isValid accepts at most 3 scratches as counted by scrachCount.
         */
        val MAX_SCRATCHES = 3
    }
}
