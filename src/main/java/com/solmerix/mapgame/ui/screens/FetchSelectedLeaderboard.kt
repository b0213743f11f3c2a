/*
 * Fetches the leaderboard for the period the state holds at call time, so later period changes
 * need another call.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.runtime.MutableState
import com.solmerix.mapgame.viewmodel.LeaderboardPeriod
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel

suspend fun fetchSelectedLeaderboard(model: LeaderboardViewModel, selectedPeriod: MutableState<LeaderboardPeriod>) {
    model.fetchLeaderboard(selectedPeriod.value)
}
