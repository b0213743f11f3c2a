/*
 * Groups leaderboard scores with the user's rank and the total player count.
 */
package com.solmerix.mapgame.viewmodel

import com.solmerix.mapgame.data.LeaderboardScore

/**
 * A null userRank means no rank was supplied.
 */
data class LeaderboardData(
    val scores: List<LeaderboardScore> = emptyList(),
    val userRank: Int? = null,
    val totalPlayers: Int = 0
)
