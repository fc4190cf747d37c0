package com.obvitra.racecards.data.source

import com.obvitra.api.models.PagingatedResponse
import com.obvitra.racecards.data.models.Racecard
import com.obvitra.tracks.data.models.Track

import io.reactivex.functions.Function

class RacecardsToTracksMapper : Function<PagingatedResponse<Racecard>, List<Track>> {
    override fun apply(t: PagingatedResponse<Racecard>): List<Track> {
        // tracks of the distinct racecards, sorted by name
        return t.results.distinct().mapNotNull { it.track }.sortedBy { it?.name }
    }
}
