package com.solmerix.mapgame.data

import kotlinx.serialization.Serializable

/**
 * Totals are stored, not derived from games; callers keep them in step.
 */
@Serializable
data class Stats(
    val games: List<Game>,
    var currentStreak: Int,
    var longestStreak: Int,
    var gamesPlayed: Int,
    var totalScore: Int,
    var averageScore: Int,
    var gamesWon: Int,
    var winPercentage: Float,
    var averageHintsUsed: Int,
    var averageTime: Long,
    var lastGamePlayed: Int,
)
