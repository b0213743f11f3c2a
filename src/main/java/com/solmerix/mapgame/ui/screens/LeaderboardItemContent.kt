/*
 * Draws one leaderboard row for an index into the score list. It marks the row when it belongs to
 * the signed-in user. Tapping the row writes its score into the shared selection state for
 * whatever reads it.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solmerix.mapgame.AdaptiveDimensions
import com.solmerix.mapgame.data.LeaderboardScore
import com.solmerix.mapgame.data.UserProfile
import com.solmerix.mapgame.viewmodel.GameViewModel

class LeaderboardItemContent (
    private val items: List<LeaderboardScore>,
    private val currentUser: UserProfile,
    private val gameViewModel: GameViewModel,
    private val dimensions: AdaptiveDimensions,
    private val isAllTime: Boolean,
    private val selectedScore: MutableState<LeaderboardScore?>,
) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or the lookup throws.
        val score = items[i]
        // The current user's row is found by comparing user ids only.
        val isCurrentUser = score.userId == currentUser.userId

        LeaderboardRow(
            score = score,
            isCurrentUser = isCurrentUser,
            gameViewModel = gameViewModel,
            dimensions = dimensions,
            isAllTime = isAllTime,
            onClick = remember(score) { { selectedScore.value = score } }
        )
    }
}
