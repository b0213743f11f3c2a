package com.solmerix.mapgame.viewmodel

import android.util.Log

import com.google.firebase.firestore.DocumentSnapshot
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.Hint
import com.solmerix.mapgame.data.HintType
import com.solmerix.mapgame.data.Stats
import com.solmerix.mapgame.data.Twist

internal const val statsFileName = "com.solmerix.mapgame.stats"
internal const val statsKey = "MapGameStats"

internal fun documentToStats(document: DocumentSnapshot): Stats {
    // Uses the nested "stats" map when present, else treats the whole document as the stats map. A
    // document with no data gives an empty map, which then fails on "games".
    val statsMap = document.get("stats") as? Map<String, Any> ?: document.data ?: emptyMap()
    // Missing or non-numeric values fall back to the default instead of throwing, so a partial
    // document still loads with zeroed totals.
    fun Any?.asIntSafe(default: Int = 0): Int = when (this) {
        is Number -> this.toInt()
        else -> default
    }
    fun Any?.asFloatSafe(default: Float = 0f): Float = when (this) {
        is Number -> this.toFloat()
        else -> default
    }
    fun Any?.asLongSafe(default: Long = 0L): Long = when (this) {
        is Number -> this.toLong()
        else -> default
    }

    // Entries of "games" that are not maps are skipped
    val gamesMapList = (statsMap["games"] as? List<*>)
        ?.filterIsInstance<Map<String, Any>>()
        ?: throw ImportException("Invalid games data")

    // A game with a bad required field is logged and dropped without failing the import. Only a
    // missing or non-list "games" aborts the whole import.
    val games = gamesMapList.mapNotNull { gameMap ->
        try {
            // Required fields throw, which drops this game. didWin accepts a boolean or a number,
            // and only 1 counts as a win. Optional fields default to empty or zero.
            Game(
                gameNumber = (gameMap["gameNumber"] as? Number)?.toInt() ?: throw ImportException("Invalid game number"),
                score = (gameMap["score"] as? Number)?.toInt() ?: throw ImportException("Invalid score"),
                date = gameMap["date"] as? String ?: throw ImportException("Invalid date"),
                hintsUsed = (gameMap["hintsUsed"] as? Number)?.toInt() ?: throw ImportException("Invalid hintsUsed"),
                time = (gameMap["time"] as? Number)?.toLong() ?: throw ImportException("Invalid time"),
                guesses = gameMap["guesses"] as? List<String> ?: throw ImportException("Invalid guesses"),
                didWin = when (gameMap["didWin"]) {
                    is Boolean -> gameMap["didWin"] as Boolean
                    is Number -> (gameMap["didWin"] as Number).toInt() == 1
                    else -> throw ImportException("Invalid didWin value")
                },
                countryToGuess = gameMap["countryToGuess"] as? String ?: throw ImportException("Invalid countryToGuess"),
                hints = (gameMap["hints"] as? List<Map<String, Any>>)?.mapNotNull { hintMap ->
                    try {
                        // valueOf throws on an unknown name; the catch drops just that hint.
                        val type = (hintMap["type"] as? String)?.let { HintType.valueOf(it) }
                        val value = hintMap["value"] as? List<String>
                        if (type != null && value != null) Hint(type, value) else null
                    } catch (e: Exception) {
                        null
                    }
                } ?: emptyList(),
                guessResults = (gameMap["guessResults"] as? Map<String, String>)?.toMutableMap()
                    ?: mutableMapOf(),
                hadNegativeScore = (gameMap["hadNegativeScore"] as? Boolean) ?: false,
                timeDeduction = (gameMap["timeDeduction"] as? Number)?.toInt() ?: 0,
                twists = (gameMap["twists"] as? List<String>)?.mapNotNull {
                    try {
                        // Unknown twist names are skipped so one bad entry keeps the game.
                        Twist.valueOf(it)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }?.toSet() ?: emptySet()
            )
        } catch (e: Exception) {
            Log.e("DocumentToStats", "Error parsing game: ${e.message}")
            null
        }
    }
    // Summary values are read as stored, not recomputed from games, so they can disagree with the
    // list when games were dropped.
    return Stats(
        games = games,
        currentStreak = statsMap["currentStreak"].asIntSafe(),
        longestStreak = statsMap["longestStreak"].asIntSafe(),
        gamesPlayed = statsMap["gamesPlayed"].asIntSafe(),
        totalScore = statsMap["totalScore"].asIntSafe(),
        averageScore = statsMap["averageScore"].asIntSafe(),
        gamesWon = statsMap["gamesWon"].asIntSafe(),
        winPercentage = statsMap["winPercentage"].asFloatSafe(),
        averageHintsUsed = statsMap["averageHintsUsed"].asIntSafe(),
        averageTime = statsMap["averageTime"].asLongSafe(),
        lastGamePlayed = statsMap["lastGamePlayed"].asIntSafe()
    )
}
