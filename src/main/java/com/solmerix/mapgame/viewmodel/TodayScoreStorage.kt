/*
 * Keeps one integer score per day in private SharedPreferences, keyed by getToday's string, with a
 * separate "_twisted"-suffixed key for the twisted mode.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import android.content.SharedPreferences

import com.solmerix.mapgame.utils.getToday

class TodayScoreStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("today_scores", Context.MODE_PRIVATE)

    fun getTodayScore(isTwisted: Boolean = false): Int? {
        val today = getToday()
        val key = if (isTwisted) "${today}_twisted" else today
        // -1 marks an absent key, so a stored score of -1 also reads back as null.
        val score = prefs.getInt(key, -1)
        return if (score != -1) score else null
    }

    fun updateTodayScore(score: Int, isTwisted: Boolean = false) {
        val today = getToday()
        val key = if (isTwisted) "${today}_twisted" else today
        prefs.edit().putInt(key, score).apply()
    }

    fun clearTodayScores() {
        val today = getToday()
        // Only today's two keys are removed, and entries from earlier days stay.
        prefs.edit().remove("${today}_twisted").apply()
        prefs.edit().remove(today).apply()
    }
}
