/*
 * Contract for stable data that creates, updates and fetches stables as RxJava Single or
 * Observable streams and pages through a game's leaderboard, while the race video lookup reports
 * its possibly null result through a callback.
 */
package com.obvitra.stables.data

import android.content.Context
import com.obvitra.games.data.models.Game
import com.obvitra.stables.data.models.LeaderboardStable
import com.obvitra.stables.data.models.Stable
import com.obvitra.user.data.models.User
import io.reactivex.Observable
import io.reactivex.Single

interface StablesDataSource {
    fun createStableForUser(user: User, stable: Stable): Single<Stable>
    fun updateStableForUser(user: User, stable: Stable): Single<Stable>?
    fun getStablesForUser(user: User): Observable<Stable>
    fun getStableById(id: Int?): Observable<Stable>
    fun getUKRaceVideo(context: Context?, eventId: Int, key: String, userId: Int, callback: ((String?) -> Unit))
    /**
     * With the defaults, a call returns the first page of 25 entries.
     */
    fun getLeaderboard(game: Game, page: Int = 1, pageSize: Int = 25, notify: Boolean): Single<List<LeaderboardStable>>
}
