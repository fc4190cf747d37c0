/*
 * Holds one stable's entry on a game leaderboard and decides whether it won. isWinner gets the
 * game through getGame_obj, which blocks the calling thread on the repository lookup, then
 * compares rank with that game's winner_limit.
 */
package com.obvitra.stables.data.models

import android.util.Log
import com.obvitra.games.data.GamesRepository
import com.obvitra.games.data.models.Game
import java.io.Serializable

data class LeaderboardStable(
        var id: Int? = null,
        var user: Int? = null,
        var stable_name: String? = null,
        var stable: Int? = null,
        var game: Int? = null,
        var score: Float? = null,
        var rank: Int? = 0,
        var is_valid_at_start: Boolean? = false,
        var scratch_limit_reached: Boolean? = false,
        var scratches_at_finish: Boolean? = false,
        var stable_count_at_finish: Int? = 0,
        var runners_count: Int? = 0,
        var projected_payout: Int? = null
        ) : Serializable {

    var isFollowing: Boolean = false

    // Loads the game synchronously; returns null if the lookup fails.
    fun getGame_obj(): Game? {
        var game: Game? = null
        // The callbacks run before blockingSubscribe returns, so game is already set when it is
        // returned.
        GamesRepository.getInstance().getGameById(this.game)
                .blockingSubscribe(
                        { game = it },
                        { Log.e("LeaderboardStable", "Error fetching game: ${it.localizedMessage}") }
                )
        return game
    }

    fun isWinner(): Boolean {
        val game = getGame_obj()
        val winnerCount = game?.winner_limit ?: 0
        val currentRank = this.rank ?: -1
        // The range is inclusive: winner_limit 3 accepts ranks 0 through 3. A null rank becomes -1
        // and fails, and with no game only rank 0 passes.
        return currentRank in 0..winnerCount
    }
}
