/*
 * Picks the all-time score list for classic or twisted mode from the nested leaderboard maps, or
 * an empty list if either level is missing.
 */
package com.solmerix.mapgame.viewmodel

import com.solmerix.mapgame.data.LeaderboardScore

internal class AllTimeScoresSelector {
    suspend operator fun invoke(rawDataMap: Map<LeaderboardType, Map<LeaderboardPeriod, LeaderboardData>>, isTwistedMode: Boolean): List<LeaderboardScore> {
        return rawDataMap[if (isTwistedMode) LeaderboardType.TWISTED else LeaderboardType.CLASSIC]?.get(LeaderboardPeriod.ALL_TIME)?.scores ?: emptyList()
    }
}
