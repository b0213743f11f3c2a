/*
 * Serializable record of practice play, holding the list of games beside mutable streak, count,
 * score, average, time and win-rate fields.
 */
package com.solmerix.mapgame.data

import kotlinx.serialization.Serializable

@Serializable
data class PracticeStats(
    val games: MutableList<Game>,
    var currentStreak: Int,
    var longestStreak: Int,
    var gamesPlayed: Int,
    var totalScore: Int,
    var averageScore: Int,
    var gamesWon: Int,
    var winPercentage: Float,
    var averageHintsUsed: Int,
    var averageTime: Long,
    var wonLastGame: Boolean
)
