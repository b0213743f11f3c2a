/*
 * Declares the saved overall stats record and JSON round-trip pairs for Stats, PracticeStats and
 * RankedStats. All of them use the default Json, which rejects unknown keys on decode.
 */
package com.solmerix.mapgame.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Counters are var and games is a MutableList, so one instance can be edited in place; no field
 * has a default, so decoding needs every key.
 */
@Serializable
data class Stats(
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
    var lastGamePlayed: Int,
)

fun statsToJson(stats: Stats): String {
    return Json.encodeToString(stats)
}

fun jsonToStats(json: String): Stats {
    return Json.decodeFromString(json)
}

fun practiceStatsToJson(stats: PracticeStats): String {
    return Json.encodeToString(stats)
}

fun jsonToPracticeStats(json: String): PracticeStats {
    return Json.decodeFromString(json)
}

fun rankedStatsToJson(stats: RankedStats): String {
    return Json.encodeToString(stats)
}

fun jsonToRankedStats(json: String): RankedStats {
    return Json.decodeFromString(json)
}
