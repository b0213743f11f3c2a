package com.solmerix.mapgame.viewmodel

import android.content.Context
import android.content.SharedPreferences

class PracticeGamesManager(context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(practiceGamesFileName, Context.MODE_PRIVATE)
    private var practiceGamesPlayed = mutableListOf<Int>()

    /**
     * A missing version reads as -1, so the first launch takes the reset branch and stores the
     * current version.
     */
    init {
        // If the stored database version differs from the current one, drop the old save, else load it
        val databaseVersion = sharedPreferences.getInt(practiceQuizzesVersionKey, -1)
        if (databaseVersion != currentDatabaseVersion) {
            practiceGamesPlayed = mutableListOf()
            // remove the old save and store the current database version
            val editor = sharedPreferences.edit()
            editor.putInt(practiceQuizzesVersionKey, currentDatabaseVersion)
            editor.remove(practiceGamesKey)
            editor.apply()
        } else {
            // same database version, load the saved data
            practiceGamesPlayed = loadPracticeGamesPlayed().toMutableList()
        }
        // Reset practice games once all quizzes have been played
        if (hasPlayedAllGames()) {
            // reset the practice games played
            practiceGamesPlayed = mutableListOf()
        }
    }
    /**
     * When this play completes the count, the list is cleared before saving. With 999 played, the
     * 1000th play stores an empty set.
     */
    fun savePracticeGamePlayed(gamePlayed: Int) {
        practiceGamesPlayed.add(gamePlayed)
        // Reset practice games once all quizzes have been played
        if (hasPlayedAllGames()) {
            // reset the practice games played
            practiceGamesPlayed = mutableListOf()
        }

        val editor = sharedPreferences.edit()
        // Stored as a string set, so order is lost and a repeated number is kept once.
        editor.putStringSet(practiceGamesKey, practiceGamesPlayed.map { it.toString() }.toSet())
        editor.apply()
    }
    private fun loadPracticeGamesPlayed(): List<Int> {
        // A missing key yields an empty list.
        return sharedPreferences.getStringSet(practiceGamesKey, null)?.map { it.toInt() } ?: mutableListOf()
    }
    fun hasPlayedGame(randomGameNumber: Int): Boolean {
        return practiceGamesPlayed.contains(randomGameNumber)
    }
    /**
     * Only an exact match of the size with the quiz count triggers the reset.
     */
    private fun hasPlayedAllGames(): Boolean {
        return practiceGamesPlayed.size == practiceQuizzesCount
    }
}
