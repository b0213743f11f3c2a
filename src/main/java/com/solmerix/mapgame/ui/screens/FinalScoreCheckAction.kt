/*
 * Checks the ranked session's final score at most once per game state, then navigates to the final
 * ranked results.
 */
package com.solmerix.mapgame.ui.screens

import android.util.Log
import androidx.compose.runtime.State
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.viewmodel.GameUiState
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel

class FinalScoreCheckAction(
    private val leaderboardViewModel: LeaderboardViewModel,
    private val onNavigateToFinalRankedResults: () -> Unit,
    private val state: State<GameUiState>,
    private val rankedSession: State<RankedSession>,
) {
    suspend operator fun invoke() {
        try {
            if (!state.value.hasCheckedFinalScore) {
                leaderboardViewModel.checkFinalScoreForUser(rankedSession.value)
                // Set only after the check returns; if the check throws, the flag stays false,
                // navigation is skipped and the error is only logged, so a later call retries.
                state.value.hasCheckedFinalScore = true
            }
            onNavigateToFinalRankedResults()
        } catch (e: Exception) {
            Log.e("RankedSessionButtons", "Error uploading score: ${e.message}", e)
        }
    }
}
