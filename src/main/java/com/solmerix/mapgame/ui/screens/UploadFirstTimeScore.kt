package com.solmerix.mapgame.ui.screens

import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel

/**
 * Upload the first time score of the current ranked session to the leaderboard.
 */
suspend fun uploadFirstTimeScore(
    leaderboardViewModel: LeaderboardViewModel,
    viewModel: GameViewModel
) {
    // Reads the session as it stands at this call, so run it before any ranked-session reset.
    leaderboardViewModel.uploadFirstTimeScore(viewModel.rankedSession.value)
}
