/*
 * Pairs stats with newly unlocked twists, timestamped at construction in epoch milliseconds.
 */
package com.solmerix.mapgame.data

data class TwistUpdate(
    val stats: TwistStats,
    val newUnlocks: Set<Twist>,
    val timestamp: Long = System.currentTimeMillis()
)
