/*
 * Preferences file name and key for the JSON-encoded practice stats.
 */
package com.solmerix.mapgame.viewmodel

const val pStatsFileName = "com.solmerix.mapgame.practiceStats"
const val pStatsKey = "MapGamePracticeStats"
