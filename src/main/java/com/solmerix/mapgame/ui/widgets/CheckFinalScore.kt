/*
 * Runs the final-score check for the ranked session once, guarded by a flag on the game state,
 * then navigates to the final results.
 */
package com.solmerix.mapgame.ui.widgets

import android.util.Log
import androidx.compose.runtime.State
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.viewmodel.GameUiState
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel

suspend fun checkFinalScore(
    leaderboardViewModel: LeaderboardViewModel,
    onNavigateToFinalResults: () -> Unit,
    state: State<GameUiState>,
    rankedSession:  State<RankedSession>
) {
    try {
        // Only check final score if not already checked
        if (!state.value.hasCheckedFinalScore) {
            leaderboardViewModel.checkFinalScoreForUser(rankedSession.value)
            state.value.hasCheckedFinalScore = true
        }
        onNavigateToFinalResults()

    } catch (e: Exception) {
        // If the check throws, the error is logged and swallowed, navigation is skipped and the
        // flag stays unset, so a retry checks again.
        Log.e("RankedSessionButtons", "Error uploading score: ${e.message}", e)
    }
}
