/*
 * Names each leaderboard time window in plain and possessive form.
 */
package com.solmerix.mapgame.viewmodel

enum class LeaderboardPeriod(val title: String, val titleGenitive: String) {
    TODAY("Today", "Today's"),
    YESTERDAY("Yesterday", "Yesterday's"),
    /**
     * All time has no possessive form, so both strings are the same.
     */
    ALL_TIME("All time", "All time")
}
