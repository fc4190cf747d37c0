/*
 * Declares reactive access to racecards, to the tracks racing on a given date and to runners;
 * every call returns an RxJava Observable.
 */
package com.obvitra.racecards.data.source

import com.obvitra.racecards.data.models.Racecard
import com.obvitra.racecards.data.models.Runner
import com.obvitra.tracks.data.models.Track

import io.reactivex.Observable

import java.util.Date

interface RacecardDataSource {

    fun getRacecards(): Observable<List<Racecard>>?
    fun getTracksByDate(date: Date): Observable<List<Track>>
    fun getRacecard(id: Int?, notify: Boolean = true): Observable<Racecard>
    /**
     * notify defaults to true and withDetails to false, so a plain call announces its request and
     * may return a cached runner without details.
     */
    fun getRunnerById(id: Int, notify: Boolean = true, withDetails: Boolean = false): Observable<Runner>
    fun getRunnerByExternalId(externalId: String, notify: Boolean = true): Observable<Runner>
}
