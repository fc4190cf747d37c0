/*
 * Turns one page of racecards into the list of their tracks, used as the last step of the
 * tracks-by-date stream.
 */
package com.obvitra.racecards.data.source

import com.obvitra.api.models.PagingatedResponse
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.tracks.data.models.Track

import io.reactivex.functions.Function

class RacecardsToTracksMapper : Function<PagingatedResponse<Racecard>, List<Track>> {
    /**
     * Racecards with a null track are dropped, and duplicates are removed by Track equality.
     */
    override fun apply(t: PagingatedResponse<Racecard>): List<Track> {
        // each racecard's track once, sorted by name
        return t.results.mapNotNull { it.track }.distinct().sortedBy { it.name }
    }
}
