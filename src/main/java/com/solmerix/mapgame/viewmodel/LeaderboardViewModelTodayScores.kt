/*
 * Picks the TODAY score list for the classic or twisted mode out of the nested cache map, empty
 * when either level is missing.
 */
package com.solmerix.mapgame.viewmodel

import com.solmerix.mapgame.data.LeaderboardScore

/** Returns today's top scores for the given mode. */
private fun todayScores(
    map: Map<LeaderboardType, Map<LeaderboardPeriod, LeaderboardData>>,
    twisted: Boolean
): List<LeaderboardScore> {
    val type = if (twisted) LeaderboardType.TWISTED else LeaderboardType.CLASSIC
    return map[type]?.get(LeaderboardPeriod.TODAY)?.scores ?: emptyList()
}
