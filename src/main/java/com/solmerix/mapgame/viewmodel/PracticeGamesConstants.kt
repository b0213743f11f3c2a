package com.solmerix.mapgame.viewmodel

// current database version, change this value to reset the saved practice games
const val currentDatabaseVersion = 20
const val practiceGamesFileName = "com.solmerix.mapgame.practice"
const val practiceGamesKey = "MapGamePracticeGames"
/**
 * Number of practice quizzes. Reaching this many played entries clears the record.
 */
const val practiceQuizzesCount = 1000
const val practiceQuizzesVersionKey = "MapGamePracticeGamesVersion"
