/*
 * Holds practice statistics in memory, loaded from JSON in SharedPreferences at construction or
 * zero-initialised when none are stored. saveStats updates memory and storage together.
 * generateShareData formats the in-memory stats, while logPracticeStats re-reads storage.
 * clearPracticeStats removes only the stored JSON, so `stats` keeps its values until the next
 * construction starts from zeros.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import android.content.SharedPreferences

import com.solmerix.mapgame.data.PracticeStats
import com.solmerix.mapgame.data.jsonToPracticeStats
import com.solmerix.mapgame.data.jsonToStats
import com.solmerix.mapgame.data.practiceStatsToJson
import com.solmerix.mapgame.utils.getTimeStringFromDistance

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class PracticeStatsManager(context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(pStatsFileName, Context.MODE_PRIVATE)
    /**
     * Assigned on both branches of init, so reading it after construction never throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stats: PracticeStats

    init {
        val loadedStats = loadStats()
        if (loadedStats != null) {
            stats = loadedStats
        } else {
            // Starting values when nothing is stored: an empty list, zero counters and false for
            // the last field.
            stats = PracticeStats(mutableListOf(), 0 , 0, 0, 0, 0, 0, 0f, 0, 0L, false)
        }
    }

    fun saveStats(newStats: PracticeStats) {
        // Memory is updated before the asynchronous apply, so readers of `stats` see the new
        // values at once.
        stats = newStats

        val editor = sharedPreferences.edit()
        editor.putString(pStatsKey, practiceStatsToJson(newStats))
        editor.apply()
    }

    private fun loadStats(): PracticeStats? {
        val json = sharedPreferences.getString(pStatsKey, null)
        if (json != null) {
            return jsonToPracticeStats(json)
        } else {
            return null
        }
    }
    fun logPracticeStats() {
        val json = sharedPreferences.getString(pStatsKey, null)
        // Reads storage, not the in-memory field; with nothing saved, every value in the line
        // prints as "null".
        val stats = if (json != null) jsonToPracticeStats(json) else null
        val pStats = "PracticeStats: ${stats?.gamesPlayed} games played, ${stats?.gamesWon} games won, ${stats?.winPercentage}% win rate, ${stats?.averageScore} average score, ${stats?.averageHintsUsed} average hints used, ${stats?.averageTime} average time, ${stats?.longestStreak} longest streak, ${stats?.currentStreak} current streak"
        println(pStats)
    }
    fun clearPracticeStats() {
        val editor = sharedPreferences.edit()
        editor.remove(pStatsKey)
        editor.apply()
    }
    fun clearAllQuizzes() {
        val editor = sharedPreferences.edit()
        // The range is inclusive, so 101 keys are removed, quiz0 through quiz100.
        for (i in 0..100) {
            editor.remove("quiz$i")
        }
        editor.apply()
    }
    fun generateShareData(): String {
        var shareData = "#MapGame Practice stats:\n"
        // Slash-separated two-digit day, two-digit month and four-digit year.
        shareData += "Date: ${LocalDate.now().format(
            DateTimeFormatter.ofPattern("dd/MM/yyyy")
        )}\n\n"
        shareData += "Games played: ${stats.gamesPlayed} \uD83C\uDFAE\n"
        shareData += "Games won: ${stats.gamesWon} \uD83C\uDFC6\n"
        shareData += "Win percentage: ${stats.winPercentage}% \uD83D\uDCC8\n"
        shareData += "Longest streak: ${stats.longestStreak} \uD83C\uDFC5\n"
        // "%,d" needs an integral value and groups thousands with the default locale's separator,
        // e.g. 1234567 becomes "1,234,567" in an English locale.
        val tScore = String.format("%,d", stats.totalScore)
        shareData += "Total score: ${tScore} \uD83D\uDC8E\n"
        val aScore = String.format("%,d", stats.averageScore)
        shareData += "Average score: ${aScore} \uD83D\uDC8E\n"
        shareData += "Average hints used: ${stats.averageHintsUsed} \uD83D\uDD75\uFE0F\u200D\u2642\uFE0F\n"
        shareData += "Average time: ${getTimeStringFromDistance(stats.averageTime)} \u23F1\uFE0F\n\n"
        shareData += "https://quiz-host.example\n"
        return shareData
    }
}
