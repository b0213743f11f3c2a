/*
 * Suspending wrapper that moves the view model on to the next ranked game.
 */
package com.solmerix.mapgame.ui.widgets

import com.solmerix.mapgame.viewmodel.GameViewModel

suspend fun nextRankedGame(viewModel: GameViewModel) {
    viewModel.onNextRankedGame()
}
