/*
 * Single-method callback receiving the LeaderboardStable whose follow control was clicked.
 */
package com.obvitra.stables.components

import com.obvitra.stables.data.models.LeaderboardStable

interface FollowClickListener {
    fun onFollowClicked(leaderboardItem: LeaderboardStable)
}
