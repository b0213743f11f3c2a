/*
 * Holds five mutable integer counters, each zero by default, serializable via
 * kotlinx.serialization and convertible to a plain map.
 */
package com.solmerix.mapgame.data

import kotlinx.serialization.Serializable

// TwistStats model
@Serializable
data class TwistStats(
    var dailyGamesWon: Int = 0,
    var rankedGamesPlayed: Int = 0,
    var rankedGamesOver90k: Int = 0,
    var rankedGamesOver95k: Int = 0,
    var lowHintWins: Int = 0,
) {
    /**
     * Captures the current values under keys equal to the property names; later counter changes
     * leave the returned map unchanged.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "dailyGamesWon" to dailyGamesWon,
        "rankedGamesPlayed" to rankedGamesPlayed,
        "rankedGamesOver90k" to rankedGamesOver90k,
        "rankedGamesOver95k" to rankedGamesOver95k,
        "lowHintWins" to lowHintWins,
    )
}
