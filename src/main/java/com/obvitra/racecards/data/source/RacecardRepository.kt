package com.obvitra.racecards.data.source

import android.util.Log

import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.api.models.PagingatedResponse
import com.obvitra.racecards.api.RacecardsApiClient
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.racecards.data.models.Runner
import com.obvitra.tracks.data.models.Track

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.Date

import org.greenrobot.eventbus.EventBus

const val LOG_TAG = "RacecardRepository"

class RacecardRepository : RacecardDataSource {

    private var racecards = HashMap<Int, Racecard>()
    private var runners = HashMap<Int, Runner>()

    companion object {
        var instance = RacecardRepository()
    }

    override fun getTracksByDate(date: Date): Observable<List<Track>> {
        EventBus.getDefault().post(ApiActivityStartedEvent("getTracksByDate"))

        return RacecardsApiClient.getInstance().getRacecards()
                .doOnComplete { EventBus.getDefault().post(ApiActivityFinishedEvent("getTracksByDate: oncomplete")) }
                .doOnError { EventBus.getDefault().post(ApiActivityFinishedEvent("getTracksByDate: onerror")) }
                .onErrorReturn { error->
                    Log.e(LOG_TAG, "Error fetching tracks: ${error.localizedMessage}")
                    // An empty response after a failure makes the mapper produce no tracks instead
                    // of an error.
                    PagingatedResponse()
                }
                // Only the racecards of the requested day give tracks.
                .doOnNext { response -> response.results.retainAll { Racecard.compareRaceDates(it.race_date, date, false) == 0 } }
                .map(RacecardsToTracksMapper())
    }

    override fun getRacecards(): Observable<List<Racecard>>? = null

    override fun getRacecard(id: Int?, notify: Boolean): Observable<Racecard> {
        // A null id yields an empty result instead of a request.
        if (id == null) return Observable.empty()

        // check if we already have an update of our racecard
        if (!forceUpdate) {
            // Cached racecards are returned without any started or finished event, even when
            // notify is set.
            if (racecards.containsKey(id)) {
                return Observable.just(racecards[id])
            }
        }
        // The flag is cleared here, so one forceUpdate() call bypasses the cache for a single
        // lookup only.
        clearForceUpdateFlag()

        if (notify)
            EventBus.getDefault().post(ApiActivityStartedEvent("getRacecard"))

        // make API call
        return RacecardsApiClient.getInstance().getRacecard(id)
                .subscribeOn(Schedulers.io())
                .doOnComplete { if (notify) EventBus.getDefault().post(ApiActivityFinishedEvent("getRacecard: oncomplete")) }
                .doOnError { if (notify) EventBus.getDefault().post(ApiActivityFinishedEvent("getRacecard: onerror")) }
                .onErrorReturn {
                    // On failure the cached racecard for this id is emitted instead, so callers
                    // see stale data instead of an error.
                    Log.e(LOG_TAG, "Error fetching racecard: $it")
                    racecards[id]
                }
                .flatMap { racecard ->
                    storeUpdateInMemoryCache(racecard)
                    Observable.just(racecard)
                }

    }

    override fun getRunnerById(id: Int, notify: Boolean, withDetails: Boolean): Observable<Runner> {
        // check if we already have an update
        if (!forceUpdate) {
            if (runners.containsKey(id)) {
                val runner = runners[id]

                // if we don't want details or have details, return us this runner
                if (!withDetails || (runner != null && runner.has_details))
                    return Observable.just(runner)
            }
        }
        // Shared with getRacecard, so a forced update is consumed by whichever lookup runs first.
        clearForceUpdateFlag()

        if(notify)
            EventBus.getDefault().post(ApiActivityStartedEvent("getRunnerById"))

        // make API call
        return RacecardsApiClient.getInstance().getRunnerById(id)
                .subscribeOn(Schedulers.io())
                .doOnComplete { if (notify) EventBus.getDefault().post(ApiActivityFinishedEvent("getRunnerById: oncomplete")) }
                .doOnError { if (notify) EventBus.getDefault().post(ApiActivityFinishedEvent("getRunnerById: onerror")) }
                // Only a runner the server sent has its details; the cached fallback keeps its flag.
                .doOnNext { runner -> runner.has_details = true }
                .onErrorReturn {
                    Log.e(LOG_TAG, "Error fetching runner by id: ${it.localizedMessage}")

                    // Falls back to the cached runner; when none is cached the error path emits
                    // null.
                    runners[id]
                }
                .flatMap { runner ->
                    storeUpdateInMemoryCache(runner)
                    Observable.just(runner)
                }
    }

    /**
     * Not cached and not affected by forceUpdate; errors reach the subscriber unchanged.
     */
    override fun getRunnerByExternalId(externalId: String, notify: Boolean): Observable<Runner> {
        if(notify)
            EventBus.getDefault().post(ApiActivityStartedEvent("getRunnerByExternalId"))

        // make API call
        return RacecardsApiClient.getInstance().getRunnerByExternalId(externalId)
                .subscribeOn(Schedulers.io())
                .doOnComplete { if (notify) EventBus.getDefault().post(ApiActivityFinishedEvent("getRunnerByExternalId: oncomplete")) }
                .doOnError { if (notify) EventBus.getDefault().post(ApiActivityFinishedEvent("getRunnerByExternalId: onerror")) }
                .flatMap { runner ->
                    Observable.just(runner)
                }
    }

    // ##################################
    //
    // Force Update - Mechanism
    //
    // ##################################
    private var forceUpdate: Boolean = false

    /**
     * Swaps in new maps instead of clearing, and leaves the forceUpdate flag as it is.
     */
    fun invalidateCache() {
        racecards = HashMap<Int, Racecard>()
        runners = HashMap()
    }

    /**
     * Returns this so a call can be chained, as in forceUpdate().getRacecard(id).
     */
    fun forceUpdate(): RacecardRepository {
        forceUpdate = true
        return this
    }

    private fun clearForceUpdateFlag() {
        forceUpdate = false
    }

    /**
     * Stores the racecard by id, replacing any earlier one, and caches each of its runners the
     * same way.
     */
    private fun storeUpdateInMemoryCache(racecard: Racecard?) {
        racecard?.let {
            // check if we already have this item in our memory.
            // if yes, update it
            val ensuredId = racecard.id!!
            val racecardFromMemory = racecards[ensuredId]
            if (racecardFromMemory != null) {
                // update our local racecard
                racecards[racecardFromMemory.id!!] = racecard

                // update runners if any new have been added
                for (runner in racecard.runners) {
                    storeUpdateInMemoryCache(runner)
                }
            } // else we just store it
            else {
                racecards[ensuredId] = racecard

                // also update runner details in mem
                for (runner in racecard.runners) {
                    storeUpdateInMemoryCache(runner)
                }
            }
        }
    }

    private fun storeUpdateInMemoryCache(runner: Runner?) {
        runner?.let {
            // check if we already have this item in our memory.
            // if yes, update it
            val ensuredId = runner.id!!
            val runnerFromMemory = runners[ensuredId]
            if (runnerFromMemory != null) {
                // update the data in our memory
                runners[runnerFromMemory.id!!] = runner
            } // if not we just store it
            else {
                runners[ensuredId] = runner
            }
        }
    }
}
