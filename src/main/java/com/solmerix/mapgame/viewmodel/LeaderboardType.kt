/*
 * Separates classic leaderboards from twisted ones.
 */
package com.solmerix.mapgame.viewmodel

enum class LeaderboardType {
    CLASSIC, TWISTED
}
