package com.solmerix.mapgame.ui.screens

import com.solmerix.mapgame.viewmodel.GameViewModel

/**
 * Reset the existing ranked session.
 */
suspend fun resetRankedSessionC(viewModel: GameViewModel) {
    // Identical to resetRankedSessionA and B, so any change belongs in all three.
    viewModel.resetRankedSession()
}
