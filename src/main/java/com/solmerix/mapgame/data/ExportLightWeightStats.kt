package com.solmerix.mapgame.data

/**
 * The lightweight stats export (StatsManager.exportLightweightDailyStatsJSON), written with Gson.
 */
data class ExportLightWeightStats(
    val games: List<ExportLightWeightGame>,
    val currentStreak: Int,
    val longestStreak: Int,
    val gamesPlayed: Int,
    val totalScore: Int,
    val averageScore: Int,
    val gamesWon: Int,
    val winPercentage: Float,
    val averageHintsUsed: Int,
    val averageTime: Long,
    val lastGamePlayed: Int
)
