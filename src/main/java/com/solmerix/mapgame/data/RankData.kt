package com.solmerix.mapgame.data

import kotlinx.serialization.Serializable

/**
 * Cached rank data.
 */
@Serializable
data class RankData(
    val todayRank: Int,
    val todayTotal: Int,
    val alltimeRank: Int,
    val alltimeTotal: Int,
    val timestamp: Long,
    val leaderboardType: String = "classic"
) {
    /**
     * Check if the cache is still valid (less than 10 minutes old).
     */
    fun isValid(): Boolean {
        // A timestamp later than the current clock gives a negative age, which still counts as
        // valid.
        val cacheAge = System.currentTimeMillis() - timestamp
        return cacheAge < CACHE_INTERVAL
    }

    companion object {
        /**
         * Equals 600,000.
         */
        const val CACHE_INTERVAL = 10 * 60 * 1000L // 10 minutes in milliseconds
    }
}
