/*
 * Passes the checked flag to the view model's setter for the twisted leaderboard type.
 */
package com.solmerix.mapgame.ui.screens

import com.solmerix.mapgame.viewmodel.LeaderboardViewModel

suspend fun setTwistedLeaderboard(model: LeaderboardViewModel, checked: Boolean) {
    model.setLeaderboardTypeToTwisted(checked)
}
