/*
 * Streams games: one by id (notify on by default) or each game between two dates.
 */
package com.obvitra.games.data

import com.obvitra.games.data.models.Game
import io.reactivex.Observable
import java.util.Date

interface GameDataSource {
    fun getGameById(id: Int?, notify: Boolean = true): Observable<Game>
    fun getGamesByDateRange(startDate: Date, endDate: Date): Observable<Game>
}
