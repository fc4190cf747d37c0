/*
 * Receives the user id of a tapped leaderboard row, which may be null.
 */
package com.obvitra.globalleaderboard

interface UserClickedListener {
    fun onUserClicked(userId: Int?)
}
