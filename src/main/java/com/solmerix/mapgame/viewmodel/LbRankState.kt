/*
 * Holds today's, yesterday's and all-time leaderboard ranks, their user totals and a score-loading
 * flag.
 */
package com.solmerix.mapgame.viewmodel

data class LbRankState(
    val todayRank: Int? = null,
    val yesterdayRank: Int? = null,
    val allTimeRank: Int? = null,
    val todayTotalUsers: Int = 0,
    val yesterdayTotalUsers: Int = 0,
    val allTimeTotalUsers: Int = 0,
    val isLoadingScores: Boolean = false
)
