package com.solmerix.mapgame.ui.screens

import com.solmerix.mapgame.viewmodel.GameViewModel

/**
 * Reset the existing ranked session.
 */
suspend fun resetRankedSessionB(viewModel: GameViewModel) {
    // Identical to resetRankedSessionA and C, so any change belongs in all three.
    viewModel.resetRankedSession()
}
