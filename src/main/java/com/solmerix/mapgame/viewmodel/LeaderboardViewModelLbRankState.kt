/*
 * Turns one mode's cached leaderboard data into LbRankState: ranks come from each period's
 * userRank and stay null when absent, totals fall back to 0, and the loading flag passes through.
 * The lbRankState flow calls it on every change.
 */
package com.solmerix.mapgame.viewmodel

/** Builds [LbRankState] from cached leaderboard data for a given mode. */
internal fun lbRankState(
    map: Map<LeaderboardType, Map<LeaderboardPeriod, LeaderboardData>>,
    twisted: Boolean,
    loading: Boolean
): LbRankState {
    val type = if (twisted) LeaderboardType.TWISTED else LeaderboardType.CLASSIC
    val today = map[type]?.get(LeaderboardPeriod.TODAY)
    val yesterday = map[type]?.get(LeaderboardPeriod.YESTERDAY)
    val alltime = map[type]?.get(LeaderboardPeriod.ALL_TIME)
    return LbRankState(
        todayRank = today?.userRank,
        yesterdayRank = yesterday?.userRank,
        allTimeRank = alltime?.userRank,
        todayTotalUsers = today?.totalPlayers ?: 0,
        yesterdayTotalUsers = yesterday?.totalPlayers ?: 0,
        allTimeTotalUsers = alltime?.totalPlayers ?: 0,
        isLoadingScores = loading
    )
}
