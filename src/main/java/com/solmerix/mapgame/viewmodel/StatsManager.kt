/*
 * StatsManager keeps the player's game history and aggregate stats as JSON in one private
 * SharedPreferences file, next to per-game quiz JSON stored under keys made of quiz plus the game
 * number. The constructor loads stored stats or starts from an empty in-memory set. Every write of
 * stats goes through saveStats, which recomputes both streaks from the game list before
 * persisting. mergeAndSaveStats combines incoming games with the current ones, recomputes every
 * aggregate and then calls saveStats. documentToStats turns a Firestore document into a Stats, and
 * importTestStatsData feeds that result into the merge path; export and share text read only the
 * in-memory stats.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.firestore.DocumentSnapshot
import com.google.gson.GsonBuilder
import com.solmerix.mapgame.firstDay
import com.solmerix.mapgame.data.ExportLightWeightGame
import com.solmerix.mapgame.data.ExportLightWeightStats
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.Hint
import com.solmerix.mapgame.data.HintType
import com.solmerix.mapgame.data.Quiz
import com.solmerix.mapgame.data.Stats
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.data.jsonToQuiz
import com.solmerix.mapgame.data.jsonToStats
import com.solmerix.mapgame.data.quizToJson
import com.solmerix.mapgame.data.statsToJson
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.getTimeStringFromDistance
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class StatsManager(context: Context) {

    /**
     * Stats and quizzes share this one file, so clearAllQuizzes has to pick quiz keys out by
     * pattern rather than clearing the whole file.
     */
    private val sharedPreferences = context.getSharedPreferences("com.solmerix.mapgame.stats", Context.MODE_PRIVATE)
    /**
     * Both init branches assign this, so it is set before any other member can run.
     */
    lateinit var stats : Stats

    init {
        val loadedStats = loadStats()
        if (loadedStats != null) {
            stats = loadedStats
            // Runs only on loaded stats; when it changes game 743 it goes through saveStats, which
            // also recomputes the streaks at load time.
            fixGame743()
        }
        else {
            // This empty set lives only in memory; nothing is written until saveStats is called.
            stats = Stats(
                games = ArrayList(),
                currentStreak = 0,
                longestStreak = 0,
                gamesPlayed = 0,
                totalScore = 0,
                averageScore = 0,
                gamesWon = 0,
                winPercentage = 0f,
                averageHintsUsed = 0,
                averageTime = 0L,
                lastGamePlayed = 0
            )
        }
    }

    private fun fixGame743() {
        val gameToFix = stats.games.firstOrNull { it.gameNumber == 743 }
        // A stored game 743 that is already a win, or no game 743 at all, causes no write.
        if (gameToFix != null && !gameToFix.didWin) {
            gameToFix.didWin = true
            saveStats(stats) // Save the corrected state back to storage
        }
    }

    /**
     * Stored dates are zero-padded dd/MM/yyyy strings, so matching is plain string equality; the
     * first game with that date is returned, or null when none matches.
     */
    fun getGameFromDate(date: LocalDate): Game? {
        val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        val formattedDate = date.format(formatter)
        return stats.games.find { it.date == formattedDate }
    }

    /**
     * LocalDate.parse throws if any stored date is not in dd/MM/yyyy form, and a date that appears
     * on several won games is returned once per game.
     */
    fun getDaysWon(): List<LocalDate> {
        return stats.games
            .filter { it.didWin }
            .map { it.date }
            .map { LocalDate.parse(it, DateTimeFormatter.ofPattern("dd/MM/yyyy")) }
    }

    fun getDaysLost(): List<LocalDate> {
        return stats.games
            .filter { !it.didWin }
            .map { it.date }
            .map { LocalDate.parse(it, DateTimeFormatter.ofPattern("dd/MM/yyyy")) }
    }

    /**
     * Keeps one game per game number, the highest-scoring one, then walks them in number order; a
     * win extends the run only when the previous kept number is exactly one lower. Example: wins
     * on 10, 11 and 13 give (1, 2), because 12 is missing and the run restarts at 13. A loss as
     * the last game gives a current streak of 0, and no games give (0, 0).
     */
    private fun calculateStreaks(): Pair<Int, Int> {
        // Group games by gameNumber and select the game with the max score for each gameNumber
        val distinctGames = stats.games
            .groupBy { it.gameNumber }
            .mapValues { entry -> entry.value.maxByOrNull { it.score } }
            .values
            .filterNotNull()
            .sortedBy { it.gameNumber }

        var currentStreak = 0
        var longestStreak = 0

        for (i in distinctGames.indices) {
            val game = distinctGames[i]
            if (game.didWin) {
                // The i > 0 check keeps the first game from reading index -1; that game always
                // starts a run of 1.
                val isConsecutive = (i > 0 && distinctGames[i - 1].gameNumber == game.gameNumber - 1)
                currentStreak = if (isConsecutive) currentStreak + 1 else 1
                longestStreak = maxOf(longestStreak, currentStreak)
            } else {
                currentStreak = 0
            }
        }

        return Pair(currentStreak, longestStreak)
    }

    /**
     * stats and newStats are the same object after the first line, so the streaks written next
     * also end up in the JSON; apply stores it asynchronously.
     */
    fun saveStats(newStats: Stats) {
        stats = newStats
        val (currentStreak, longestStreak) = calculateStreaks()
        stats.currentStreak = currentStreak
        stats.longestStreak = longestStreak
        val editor = sharedPreferences.edit()
        editor.putString("MapGameStats", statsToJson(newStats))
        editor.apply()
    }

    /**
     * Incoming games take precedence: an old game is kept only when no incoming game has its
     * number. Incoming dates are overwritten from the game number, so game 1 gets firstDay itself
     * and game 3 the day two days after it.
     */
    fun mergeAndSaveStats(newStats: Stats) {
        val oldGames = stats.games
        val newGames = newStats.games
        newGames.forEach {
            val date = firstDay.plusDays(it.gameNumber.toLong() - 1)
            // Uses the threeten backport formatter, which goes with the backport date that
            // firstDay.plusDays returns here.
            val formatter = org.threeten.bp.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")
            val formattedDate = date.format(formatter)
            it.date = formattedDate
        }

        val mergedGames = mutableListOf<Game>()
        mergedGames.addAll(newGames)

        // If the old list holds the same number twice, only the first copy is added, because after
        // that add the number is already present.
        for (oldGame in oldGames) {
            // Add the old game to the merged list if the game number does not match any new game
            if (mergedGames.none { it.gameNumber == oldGame.gameNumber }) {
                mergedGames.add(oldGame)
            }
        }

        // With no games on either side there is nothing to merge, and no average to divide out.
        if (mergedGames.isEmpty()) return
        if (mergedGames.size > 1) {
            mergedGames.sortBy { it.gameNumber }
        }

        val gameCount = mergedGames.size

        val totalScore = mergedGames.sumOf { it.score }
        // Integer division truncates: scores 10 and 11 give 21 / 2 = 10; hint counts and times are
        // averaged the same way.
        val averageScore = totalScore / gameCount

        val gamesWon = mergedGames.count { it.didWin }
        // Float percentage, so 2 wins out of 3 games gives about 66.67 rather than a rounded
        // value.
        val winPercentage = (gamesWon.toFloat() / gameCount) * 100

        val hintsUsed = mergedGames.sumOf { it.hintsUsed }
        val averageHintsUsed = hintsUsed / gameCount

        val totalTime = mergedGames.sumOf { it.time }
        val averageTime = totalTime / gameCount

        // After the sort the last game has the highest number; with one game no sort is needed.
        val lastGamePlayed = mergedGames.last().gameNumber
        // This pass counts wins in list order without checking for gaps in the numbers; saveStats
        // then replaces both streaks with the calculateStreaks values anyway.
        var currentStreak = 0
        var longestStreak = 0
        mergedGames.forEach {
            if (it.didWin) {
                currentStreak++
                if (currentStreak > longestStreak) {
                    longestStreak = currentStreak
                }
            } else {
                currentStreak = 0
            }
        }

        val mergedStats =

            Stats(
                games = mergedGames,
                currentStreak = currentStreak,
                longestStreak = longestStreak,
                gamesPlayed = gameCount,
                totalScore = totalScore,
                averageScore = averageScore,
                gamesWon = gamesWon,
                winPercentage = winPercentage,
                averageHintsUsed = averageHintsUsed,
                averageTime = averageTime,
                lastGamePlayed = lastGamePlayed
            )

        saveStats(mergedStats)
    }

    /**
     * Returns null when nothing has been stored under the stats key.
     */
    private fun loadStats(): Stats? {
        val statsJson = sharedPreferences.getString("MapGameStats", null)
        return statsJson?.let { jsonToStats(it) }
    }

    /**
     * One key per game number, so saving a quiz again for the same number replaces the earlier
     * one.
     */
    fun saveQuizToLocal(quiz: Quiz, gameNumber : Int) {
        val editor = sharedPreferences.edit()
        val quizJson = quizToJson(quiz)
        editor.putString("quiz$gameNumber", quizJson)
        editor.apply()
    }

    fun loadQuizFromLocal(gameNumber: Int): Quiz? {
        val quizJson = sharedPreferences.getString("quiz$gameNumber", null)
        return quizJson?.let { jsonToQuiz(it) }
    }

    /**
     * Reads what is stored rather than the in-memory stats, so every value prints as null when
     * nothing has been saved yet.
     */
    fun logStats() {
        val statsJson = sharedPreferences.getString("MapGameStats", null)
        val stats = statsJson?.let { jsonToStats(it) }
        println("Stats: ${stats?.gamesPlayed} games played, ${stats?.gamesWon} games won, ${stats?.winPercentage}% win rate, ${stats?.averageScore} average score, ${stats?.averageHintsUsed} average hints used, ${stats?.averageTime} average time, ${stats?.longestStreak} longest streak, ${stats?.currentStreak} current streak")
    }

    /**
     * Removes only the stored stats; the in-memory stats and all quiz keys stay as they are.
     */
    fun clearStats() {
        val editor = sharedPreferences.edit()
        editor.remove("MapGameStats")
        editor.apply()
    }

    fun clearAllQuizzes() {
        val editor = sharedPreferences.edit()
        // Every stored game number, however high: the keys are quiz followed by the number.
        for (key in sharedPreferences.all.keys.filter { it.matches(Regex("quiz\\d+")) }) {
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * Copies only seven fields per game, leaving out guesses, hints, guessResults,
     * hadNegativeScore, timeDeduction and twists; any exception is logged and gives null.
     */
    fun exportLightweightDailyStatsJSON(): String? {
        return try {
            val lightWeightGames = stats.games.map {
                ExportLightWeightGame(
                    gameNumber = it.gameNumber,
                    score = it.score,
                    date = it.date,
                    hintsUsed = it.hintsUsed,
                    time = it.time,
                    didWin = it.didWin,
                    countryToGuess = it.countryToGuess
                )
            }

            val exportStats = ExportLightWeightStats(
                games = lightWeightGames,
                currentStreak = stats.currentStreak,
                longestStreak = stats.longestStreak,
                gamesPlayed = stats.gamesPlayed,
                totalScore = stats.totalScore,
                averageScore = stats.averageScore,
                gamesWon = stats.gamesWon,
                winPercentage = stats.winPercentage,
                averageHintsUsed = stats.averageHintsUsed,
                averageTime = stats.averageTime,
                lastGamePlayed = stats.lastGamePlayed
            )

            GsonBuilder().setPrettyPrinting().create().toJson(exportStats)
        } catch (e: Exception) {
            Log.e("StatsManager", "Failed to encode exportStats", e)
            null
        }
    }

    /**
     * Reads one fixed document on the IO dispatcher; any failure, including an ImportException
     * from documentToStats, is logged and the current stats are left unchanged.
     */
    suspend fun importTestStatsData() {
        withContext(Dispatchers.IO) {
            val db = Firebase.firestore
            val docRef = db.collection("statsData").document("eBqUe8ycwHGOwR7K4jwa")
            try {
                val document = docRef.get().await()
                val stats = documentToStats(document)
                // The merge and save run on the IO thread, so stats is reassigned from there.
                mergeAndSaveStats(stats)
            } catch (e: Exception) {
                Log.e("StatsManager", "Failed to import test stats", e)
            }
        }
    }

    /**
     * Builds plain text from the in-memory stats; the date line uses today's date from the
     * backport library, and the win percentage is printed as the raw float.
     */
    fun generateShareData() : String {
        val sb = StringBuilder()
        sb.appendLine("#MapGame stats:")
        sb.appendLine("Date: ${org.threeten.bp.LocalDate.now().format(org.threeten.bp.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))}")
        sb.appendLine()
        sb.appendLine("Games played: ${stats.gamesPlayed} 🎮")
        sb.appendLine("Games won: ${stats.gamesWon} 🏆")
        sb.appendLine("Win percentage: ${stats.winPercentage}% 📈")
        sb.appendLine("Current/longest streak: ${stats.currentStreak}/${stats.longestStreak} 🏅")
        sb.appendLine("Total score: ${getLocaleInt(stats.totalScore)} 💎")
        sb.appendLine("Average score: ${getLocaleInt(stats.averageScore)} 💎")
        sb.appendLine("Average hints used: ${stats.averageHintsUsed} \ud83d\udd75\ufe0f\u200d\u2642\ufe0f")
        sb.appendLine("Average time: ${getTimeStringFromDistance(stats.averageTime)} ⏱️")
        sb.appendLine()
        sb.appendLine("https://game-site.example")
        return sb.toString()
    }
}

/**
 * Same file name and key as the literals used inside StatsManager.
 */
internal const val statsFileName = "com.solmerix.mapgame.stats"
internal const val statsKey = "MapGameStats"

/**
 * Uses the stats map field when there is one, otherwise the whole document's data. A missing or
 * non-list games field aborts with ImportException, but a single bad game is logged and dropped so
 * the rest still import.
 */
internal fun documentToStats(document: DocumentSnapshot): Stats {
    val statsMap = document.get("stats") as? Map<String, Any> ?: document.data ?: emptyMap()
    // Any Number is accepted and truncated, so 3.9 becomes 3; null or any other type falls back to
    // the default.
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

    // Each required field throws on absence or wrong type, and the catch below turns that into a
    // skipped game.
    val games = gamesMapList.mapNotNull { gameMap ->
        try {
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
                        // valueOf throws for an unknown name; the catch turns that hint into null
                        // so it is dropped.
                        val type = (hintMap["type"] as? String)?.let { HintType.valueOf(it) }
                        val value = hintMap["value"] as? List<String>
                        if (type != null && value != null) Hint(type, value) else null
                    } catch (e: Exception) {
                        null
                    }
                } ?: emptyList(),
                guessResults = (gameMap["guessResults"] as? Map<String, List<Boolean>>)?.toMutableMap()
                    ?: mutableMapOf(),
                hadNegativeScore = (gameMap["hadNegativeScore"] as? Boolean) ?: false,
                timeDeduction = (gameMap["timeDeduction"] as? Number)?.toInt() ?: 0,
                twists = (gameMap["twists"] as? List<String>)?.mapNotNull {
                    try {
                        // Unknown twist names are dropped the same way, and duplicates collapse in
                        // the set.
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
    // The aggregates are taken as stored, defaulting to 0; mergeAndSaveStats recomputes them from
    // the games anyway.
    return Stats(
        games = games.toMutableList(),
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
