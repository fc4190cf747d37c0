/*
 * Callback for a follow click on a global leaderboard row, where the row item may be null.
 */
package com.obvitra.globalleaderboard

import com.obvitra.globalleaderboard.data.models.GlobalLeaderboardItem

interface FollowClickListener {

    fun onFollowClicked(leaderboardItem: GlobalLeaderboardItem?)
}
