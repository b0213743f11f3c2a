package com.solmerix.mapgame.data

/**
 * One game in the lightweight stats export (StatsManager.exportLightweightDailyStatsJSON), written
 * with Gson.
 */
data class ExportLightWeightGame(
    val gameNumber: Int,
    val score: Int,
    val date: String,
    val hintsUsed: Int,
    val time: Long,
    val didWin: Boolean,
    val countryToGuess: String
)
