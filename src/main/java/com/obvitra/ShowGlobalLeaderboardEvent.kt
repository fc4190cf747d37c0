/*
 * EventBus event for showing the global leaderboard. MainSubscriber passes hideOthers, which
 * defaults to true, to MainActivity.showGlobalLeaderboard.
 */
package com.obvitra

class ShowGlobalLeaderboardEvent(var hideOthers: Boolean = true)
