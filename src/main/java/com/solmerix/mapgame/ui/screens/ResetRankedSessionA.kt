package com.solmerix.mapgame.ui.screens

import com.solmerix.mapgame.viewmodel.GameViewModel

/**
 * Reset the existing ranked session.
 */
suspend fun resetRankedSessionA(viewModel: GameViewModel) {
    // Identical to resetRankedSessionB and C, so any change belongs in all three.
    viewModel.resetRankedSession()
}
