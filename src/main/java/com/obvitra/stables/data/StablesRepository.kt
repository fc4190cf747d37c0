/*
 * Keeps stables in a map keyed by id and fills it from the stables API client, running each
 * request with RxJava on the io scheduler. The user, single-stable and leaderboard fetches post an
 * ApiActivityStartedEvent on the EventBus, then one ApiActivityFinishedEvent and a clear of the
 * forceUpdate flag when the request completes or fails. Calling forceUpdate() first makes the next
 * getStableById skip the map and go to the API. Fetched, updated and created stables pass through
 * init() and are written back to the map. On errors the user and single-stable fetches fall back
 * to map contents, and the race video lookup reports through a callback instead of a stream.
 */
package com.obvitra.stables.data

import android.content.Context
import android.util.Log
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.api.models.PagingatedResponse
import com.obvitra.common.ActivityUtils
import com.obvitra.games.data.GamesRepository
import com.obvitra.games.data.models.Game
import com.obvitra.stables.api.StablesApiClient
import com.obvitra.stables.data.models.LeaderboardStable
import com.obvitra.stables.data.models.Stable
import com.obvitra.stables.data.models.UkRaceEvent
import com.obvitra.user.data.models.User
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Repository encapsulating all logic relating to obtaining the stables info (from memory or from the api).
 *
 */

const val LOG_TAG: String = "StablesRepository"

class StablesRepository : StablesDataSource {
    /**
     * Keys are stable ids, nullable to match Stable.id. The map is replaced rather than cleared by
     * invalidateCache, and it is read and written from io threads as well as the main thread.
     */
    private var stables: HashMap<Int?, Stable> = HashMap<Int?, Stable>()
    /**
     * Only getStableById reads this flag; it is set by forceUpdate() and reset after any of the
     * request hooks below run.
     */
    private var forceUpdate: Boolean = false

    // It fetches multiple stables from different games for a specific user
    override fun getStablesForUser(user: User): Observable<Stable> =
            // a user without an id has no stables to fetch
            if (user.id == null) {
                Observable.empty()
            } else {
                // The started event is posted when this method is called, not when the returned
                // Observable is subscribed.
                EventBus.getDefault().post(ApiActivityStartedEvent("getStablesForUser"))
                //fetch stables from the api
                StablesApiClient.getInstance().getStablesForUser(user.id!!)
                        .subscribeOn(Schedulers.io())
                        .doOnComplete {
                            // These hooks sit above onErrorReturn, so a failed request fires only
                            // the onerror event and a successful one only the oncomplete event,
                            // matching each started event with one finished event.
                            EventBus.getDefault().post(ApiActivityFinishedEvent("getStablesForUser: oncomplete"))
                            clearForceUpdateFlag()
                        }
                        .doOnError {
                            EventBus.getDefault().post(ApiActivityFinishedEvent("getStablesForUser: onerror"))
                            clearForceUpdateFlag()
                        }
                        .onErrorReturn { err ->
                            Log.e(LOG_TAG, "Error fetching stables for user: " + err.localizedMessage)
                            // The cached list is a fresh ArrayList, so the invalidateCache call
                            // below does not empty it; with 3 cached stables for this user the
                            // fallback response has count 3 and those 3 results.
                            val stables = getStablesForUserFromCache(user)
                            PagingatedResponse(stables.size,
                                    results = stables)
                        }
                        .flatMap { stableResponse ->
                            invalidateCache()
                            // The whole map is dropped once per response, and each result is
                            // stored again by the next flatMap, so afterwards the map holds only
                            // this response's stables.
                            Observable.fromIterable(stableResponse.results)
                        }
                        .flatMap {
                            // look up the stable's game and set its id on the stable
                            GamesRepository.instance.forceUpdate().getGameById(it.game_id, false)
                                    .subscribeOn(Schedulers.io())
                                    .blockingSubscribe({ game ->
                                        it.game_id = game?.id
                                    }, { err ->
                                        Log.e(LOG_TAG, "Error while fetching game: " + err.localizedMessage)
                                    })
                            // blockingSubscribe above holds this io thread until the game lookup
                            // ends; game_id becomes null if the lookup yields no game and keeps
                            // its value if it errors, and init() runs only after that.
                            it.init()
                            storeUpdateInMemoryCache(it)
                            Observable.just(it)
                        }
            }

    // Takes a stable with updated info and sends the modified stable to the api
    // Also, return the modified stable.
    override fun updateStableForUser(user: User, stable: Stable): Single<Stable> =
        if (stable.id == null) {
            // A stable without an id can't be updated: the Single fails instead of sending it.
            Single.error(IllegalArgumentException("Stable has no id"))
        } else {
            // Subscribed on io but observed on the main thread, so callers receive the stable
            // there.
            StablesApiClient.getInstance().updateStableForUser(stable.id!!, stable)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterSuccess {
                        // doAfterSuccess runs after the subscriber's onSuccess, so the map and
                        // flag change only after the caller has already seen the result.
                        if (it != null) {
                            clearForceUpdateFlag()
                            it.init()
                            storeUpdateInMemoryCache(it)
                        }
                    }
                    .doOnError {
                        // The error still reaches the subscriber; only the flag is reset.
                        clearForceUpdateFlag()
                    }
        }

    // To create a new stable we here send the entire stable info to the api.
    override fun createStableForUser(user: User, stable: Stable): Single<Stable> =
            StablesApiClient.getInstance().createStableForUser(stable)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError {
                        // Errors are logged and passed on unchanged; nothing falls back to the map
                        // here, and the forceUpdate flag is left as it is.
                        Log.e(LOG_TAG, "Error creating stable for user: " + it.localizedMessage)
                    }
                    .doAfterSuccess {
                        if (it != null) {
                            it.init()
                            storeUpdateInMemoryCache(it)
                        }
                    }

    // Returns a single stable, from the memory cache or from the api.
    // Attaches the game id to the Stable object and returns it.
    override fun getStableById(id: Int?): Observable<Stable> =
            if (!forceUpdate && stables.containsKey(id)) {
                // our memory cache is still fresh, return that
                Observable.just(stables[id]!!)
            } else {
                // Reached when forceUpdate() was called or the id is not in the map.
                EventBus.getDefault().post(ApiActivityStartedEvent("getStableById"))
                //get stable info from api
                StablesApiClient.getInstance().getStableById(id)
                    .subscribeOn(Schedulers.io())
                    .doOnComplete {
                        EventBus.getDefault().post(ApiActivityFinishedEvent("getStableById: oncomplete"))
                        // Clearing the flag here means one forceUpdate() call affects one lookup
                        // only.
                        clearForceUpdateFlag()
                    }
                    .doOnError {
                        EventBus.getDefault().post(ApiActivityFinishedEvent("getStableById: onerror"))
                        clearForceUpdateFlag()
                    }
                    .onErrorReturn { err ->
                        Log.e(LOG_TAG, "Error fetching stable by id: " + err.localizedMessage)
                        // On failure the entry already cached for this id is emitted in place of
                        // the API result.
                        stables[id]
                    }
                    .flatMap { stable ->

                        // look up the stable's game and set its id on the stable
                        GamesRepository.instance.getGameById(stable.game_id, false)
                            .subscribeOn(Schedulers.io())
                            .blockingSubscribe({ game ->
                                stable.game_id = game?.id
                            }, { err ->
                                Log.e(LOG_TAG, "Error while fetching game: " + err.localizedMessage)
                            })
                        stable.init()
                        storeUpdateInMemoryCache(stable)
                        Observable.just(stable)
                    }
            }

    // Fetches one page of the leaderboard for a game.
    override fun getLeaderboard(game: Game, page: Int, pageSize: Int, notify: Boolean): Single<List<LeaderboardStable>> =
            if (game == null) {
                // Yields an empty list without any request or event.
                Single.just(arrayListOf())
            } else {
                if (notify) {
                    // notify only decides whether the started event is posted; the finished events
                    // below are posted either way.
                    EventBus.getDefault().post(ApiActivityStartedEvent("getLeaderboard"))
                }
                StablesApiClient.getInstance().getLeaderboard(game.id!!, page, pageSize)
                        .subscribeOn(Schedulers.io())
                        .doOnComplete {
                            EventBus.getDefault().post(ApiActivityFinishedEvent("getLeaderboard: oncomplete"))
                            clearForceUpdateFlag()
                        }
                        .doOnError {
                            EventBus.getDefault().post(ApiActivityFinishedEvent("getLeaderboard: onerror"))
                            clearForceUpdateFlag()
                        }
                        .onErrorReturn { err ->
                            Log.e(LOG_TAG, "Error fetching leaderboard: " + err.localizedMessage)
                            // The fallback is a PagingatedResponse built with its default
                            // arguments, so the emitted list is whatever its default results hold.
                            PagingatedResponse()
                        }
                        .flatMap { stableResponse ->
                            Observable.fromIterable(stableResponse.results)
                        }
                        .toList()
            }
    /**
     * The result is delivered through callback, not a return value, and it is called only when the
     * reply body is present and IsOK is true.
     */
    override fun getUKRaceVideo(context: Context?, eventId: Int, key: String, userId: Int, callback: (String?) -> Unit) {
        EventBus.getDefault().post(ApiActivityStartedEvent("getUKRaceVideo"))
        // The request goes to a full URL built from eventId, userId and key instead of one of the
        // API client's own paths.
        val url = "https://bw230.attheraces.com/ps/api/GetStreamingURLs?EventId=$eventId&UserID=$userId&PartnerCode=YOUR_PARTNER_CODE&Key=$key&format=json"

        // enqueue runs the request asynchronously; Retrofit on Android delivers these callbacks on
        // the main thread.
        StablesApiClient.getInstance().getUKRaceVideo(url).enqueue(object : Callback<UkRaceEvent> {
            // onResponse runs for every HTTP reply received, including error statuses where body()
            // is null, so the finished event says success in those cases too.
            override fun onResponse(call: Call<UkRaceEvent>, response: Response<UkRaceEvent>) {
                EventBus.getDefault().post(ApiActivityFinishedEvent("getUKRaceVideo: success"))
                val body = response.body()
                if (body != null && body.IsOK) {
                    val streams = body.EventInfo?.Streams
                    var adaptiveUrl: String? = null;
                    if (streams != null) {
                        // The last stream whose BitrateLevel is Adaptive wins: for streams Low,
                        // Adaptive a, Adaptive b the result is b.
                        for (stream in streams) {
                            if (stream.BitrateLevel.equals("Adaptive")) {
                                adaptiveUrl = stream.Url
                            }
                        }
                    }
                    println("adaptiveUrl: " + adaptiveUrl)
                    // A reply that is OK but has no Adaptive stream passes null to the callback.
                    if (adaptiveUrl != null) {
                        callback(adaptiveUrl)
                    } else {
                        callback(null)
                    }
                } else {
                    // show the server's error message if the request was not OK
                    if (body != null) {
                        // Here the callback is not called; a message is shown only when the body
                        // carries one.
                        body.Error?.ErrorMessage?.let { ActivityUtils.showError(context, it) }
                    }
                }
            }

            // On a transport failure only the finished event and a log are produced; the callback
            // is not invoked.
            override fun onFailure(call: Call<UkRaceEvent>, t: Throwable) {
                EventBus.getDefault().post(ApiActivityFinishedEvent("getUKRaceVideo: error"))
                Log.e(LOG_TAG, "response Error: " + t)
            }

        })
    }

    /**
     * Both branches store the stable under stable.id, replacing any earlier entry for that id; a
     * null stable is ignored.
     */
    private fun storeUpdateInMemoryCache(stable: Stable?) {
        if (stable != null) {
            // set or update the stable in cache
            val existingStable = stables[stable.id]
            if (stables[stable.id] == null) {
                stables[stable.id!!] = stable
            } else {
                stables[existingStable!!.id!!] = stable
            }
        }
    }

    /**
     * Called from the request hooks so the next getStableById can use the map again.
     */
    private fun clearForceUpdateFlag() {
        forceUpdate = false
    }

    /**
     * Returns this so a call can be chained, as in forceUpdate().getStableById(id).
     */
    fun forceUpdate(): StablesRepository {
        forceUpdate = true
        return this
    }

    /**
     * Swaps in a new map, so a list already copied out of the old map stays intact.
     */
    fun invalidateCache() {
        stables = HashMap<Int?, Stable>()
    }

    /**
     * The two different defaults keep a stable with no user from matching a user with no id: -1
     * never equals -2. The result is a new list, not a view of the map.
     */
    fun getStablesForUserFromCache(user: User?): ArrayList<Stable> =
        ArrayList(
                stables.entries.filter {
                    (it.value.user ?: -1) == (user?.id ?: -2)
                }.map { it.value })

    companion object {
        // As a @JvmField var, Java code sees instance as a plain field and it can be reassigned;
        // getInstance returns whatever it holds at call time.
        @JvmField var instance: StablesRepository = StablesRepository()
        fun getInstance() = instance
    }
}
