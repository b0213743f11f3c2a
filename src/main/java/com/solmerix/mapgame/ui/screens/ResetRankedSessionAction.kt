/*
 * Wraps the view model's ranked-session reset as a suspend callable object.
 */
package com.solmerix.mapgame.ui.screens

import com.solmerix.mapgame.viewmodel.GameViewModel

class ResetRankedSessionAction(
    private val viewModel: GameViewModel,
) {
    suspend operator fun invoke() {
        viewModel.resetRankedSession()
    }
}
