package com.obvitra.games.data

import android.util.Log
import com.obvitra.api.ApiUtils
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.games.api.GamesApiClient
import com.obvitra.games.data.models.Game
import com.obvitra.racecards.data.source.RacecardRepository
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Date
import org.greenrobot.eventbus.EventBus

private const val LOG_TAG = "GamesRepository"

/**
 * Repository for the games (from memory or from the api). Each game comes with its racecard_obj
 * filled from RacecardRepository, since the game's state and timers are computed from its races.
 */
class GamesRepository : GameDataSource {

    /**
     * Keyed by game id; filled by every game fetched, by id or by date range.
     */
    private var games = HashMap<Int, Game>()

    companion object {
        @JvmField var instance = GamesRepository()
        fun getInstance() = instance
    }

    override fun getGameById(id: Int?, notify: Boolean): Observable<Game> {
        // Without an id there is no game: the stream completes without an item.
        if (id == null) return Observable.empty()

        // A cache hit makes no request and posts no started or finished events, whatever notify
        // says.
        if (!forceUpdate) {
            games[id]?.let { return Observable.just(it) }
        }
        // A forced update of the game also refreshes its racecard, which holds the race results.
        val forced = forceUpdate
        // Cleared when the Observable is built, not when it is subscribed; the next call uses the
        // cache again.
        clearForceUpdateFlag()

        if (notify)
            EventBus.getDefault().post(ApiActivityStartedEvent("getGameById"))

        return GamesApiClient.getInstance().getGameById(id)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(Function { error: Throwable ->
                    // Falls back to the cached game; with none cached the error goes on.
                    Log.e(LOG_TAG, "Error fetching game: ${error.localizedMessage}")
                    // A cached game taken here still goes through attachRacecard and is stored
                    // again.
                    games[id]?.let { Observable.just(it) } ?: Observable.error(error)
                })
                .flatMap { game -> attachRacecard(game, notify, forced) }
                .doOnNext { game -> storeUpdateInMemoryCache(game) }
                .doOnComplete { if (notify) EventBus.getDefault().post(ApiActivityFinishedEvent("getGameById: oncomplete")) }
                .doOnError { if (notify) EventBus.getDefault().post(ApiActivityFinishedEvent("getGameById: onerror")) }
    }

    /**
     * Emits the games one by one, in the order the api lists them; errors reach the subscriber.
     */
    override fun getGamesByDateRange(startDate: Date, endDate: Date): Observable<Game> {
        // Always posted; the per-game racecard lookups below pass notify as false.
        EventBus.getDefault().post(ApiActivityStartedEvent("getGamesByDateRange"))

        return GamesApiClient.getInstance()
                .getGamesByDateRange(ApiUtils.formatDateForParam(startDate), ApiUtils.formatDateForParam(endDate))
                .subscribeOn(Schedulers.io())
                .flatMapIterable { response -> response.results }
                .concatMap { game -> attachRacecard(game, false, false) }
                .doOnNext { game -> storeUpdateInMemoryCache(game) }
                .doOnComplete { EventBus.getDefault().post(ApiActivityFinishedEvent("getGamesByDateRange: oncomplete")) }
                .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("getGamesByDateRange: onerror")) }
    }

    /**
     * A racecard that can't be had leaves racecard_obj as it was rather than failing the game.
     */
    private fun attachRacecard(game: Game, notify: Boolean, forced: Boolean): Observable<Game> {
        val racecardId = game.racecard_id ?: return Observable.just(game)
        // The racecard repository's forceUpdate() is chained for this one lookup, matching the
        // game's forced refresh.
        val racecards = if (forced) RacecardRepository.instance.forceUpdate() else RacecardRepository.instance
        return racecards.getRacecard(racecardId, notify)
                .map { racecard ->
                    game.racecard_obj = racecard
                    // The same Game object is mutated and returned, so the cached and emitted
                    // games are one instance.
                    game
                }
                .onErrorReturnItem(game)
    }

    // ##################################
    //
    // Force Update - Mechanism
    //
    // ##################################
    private var forceUpdate: Boolean = false

    /**
     * Swaps in a new map instead of clearing, and leaves the forceUpdate flag as it is.
     */
    fun invalidateCache() {
        // Old entries are dropped; games fetched afterwards, even by requests already running,
        // fill the new map.
        games = HashMap()
    }

    /**
     * Returns this so a call can be chained, as in forceUpdate().getGameById(id); the next lookup
     * alone bypasses the cache.
     */
    fun forceUpdate(): GamesRepository {
        // Set on the shared instance: the next getGameById consumes it, whatever its id.
        forceUpdate = true
        return this
    }

    private fun clearForceUpdateFlag() {
        forceUpdate = false
    }

    private fun storeUpdateInMemoryCache(game: Game) {
        game.id?.let { games[it] = game }
    }
}
