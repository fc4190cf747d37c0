/*
 * Single-method callback receiving the id and name, either possibly null, of a clicked leaderboard
 * stable.
 */
package com.obvitra.stables.components

interface LeaderboardItemClickedListener {
    fun onLeaderboardItemClicked(stableId: Int?, stableName: String?)
}
