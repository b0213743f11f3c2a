package com.solmerix.mapgame.viewmodel

/** Builds [LbRankState] from cached leaderboard data for a given mode. */
private fun lbRankState(
    map: Map<LeaderboardType, Map<LeaderboardPeriod, LeaderboardData>>,
    twisted: Boolean,
    loading: Boolean
): LbRankState {
    // A true flag selects TWISTED; otherwise CLASSIC.
    val type = if (twisted) LeaderboardType.TWISTED else LeaderboardType.CLASSIC
    val today = map[type]?.get(LeaderboardPeriod.TODAY)
    val yesterday = map[type]?.get(LeaderboardPeriod.YESTERDAY)
    val alltime = map[type]?.get(LeaderboardPeriod.ALL_TIME)
    // Ranks stay null when a period isn't cached, but totals fall back to 0.
    return LbRankState(
        todayRank = today?.userRank,
        yesterdayRank = yesterday?.userRank,
        alltimeRank = alltime?.userRank,
        todayTotal = today?.totalPlayers ?: 0,
        yesterdayTotal = yesterday?.totalPlayers ?: 0,
        alltimeTotal = alltime?.totalPlayers ?: 0,
        isLoading = loading
    )
}
