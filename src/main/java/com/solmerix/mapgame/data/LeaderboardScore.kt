/*
 * Holds one user's leaderboard score with its games and platform; the mutable rank starts as null.
 */
package com.solmerix.mapgame.data

import java.util.Date

data class LeaderboardScore(
    val userId: String,
    val nickname: String,
    val score: Int,
    val timestamp: Date,
    val games: List<Game>,
    val platform: String,
    var rank: Int? = null
)
