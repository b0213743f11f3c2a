/*
 * Serializable holder for ranked games plus mutable aggregate fields; nothing here recomputes the
 * aggregates from the list.
 */
package com.solmerix.mapgame.data

import kotlinx.serialization.Serializable

@Serializable
data class RankedStats (
    val games: MutableList<Game>,
    var gamesPlayed: Int,
    var totalScore: Int,
    var averageScore: Int,
    var gamesWon: Int,
    var winPercentage: Float,
    var averageHintsUsed: Int,
    var averageTime: Long
)
