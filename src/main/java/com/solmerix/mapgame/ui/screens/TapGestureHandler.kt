package com.solmerix.mapgame.ui.screens

import android.graphics.Path
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.solmerix.mapgame.viewmodel.GameUiState
import com.solmerix.mapgame.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TapGestureHandler(
    private val scope: CoroutineScope,
    private val state: State<GameUiState>,
    private val viewModel: GameViewModel,
    private val boundingBoxes: MutableState<List<PathBox>>,
) {
    suspend operator fun PointerInputScope.invoke() {
        detectTapGestures { clickPoint ->
            // Only react to taps while a game is running
            if (!state.value.isGameEnded && state.value.isGameStarted) {
                // The lookup and the guess run in the given scope, not inside the gesture
                // callback.
                scope.launch {
                    val (tapPointPath, tapPointRect) = getTapPointPathAndRect(clickPoint.packedValue)
                    // Scratch path shared by every hit test below.
                    val tempPath = Path()

                    val tappedBBoxes =
                        boundingBoxes.value
                            .filter { bBox -> bBox.bBox.contains(tapPointRect) }
                    // A box counts only if it fully contains the tap rectangle.
                    if (tappedBBoxes.isEmpty()) {
                        // Nothing was tapped, so there is no guess to handle
                        return@launch
                    } else if (tappedBBoxes.size == 1) {
                        // The simple case of only 1 bounding box being tapped on
                        val correctPathObject = state.value.paths.firstOrNull { it.id == tappedBBoxes[0].id }!!
                        // Assumes every box id has a path with the same id; otherwise the !! above
                        // throws.
                        viewModel.handleUserGuess(correctPathObject.country)
                        return@launch
                    } else {
                        // The complex case of having multiple bounding boxes tapped;
                        //   if so, check their actual paths to see which one was tapped.
                        val tappedGuessablePaths = state.value.paths
                            .filter { isGuessable(it) }
                            .filter { path ->
                                tappedBBoxes.any { bBox -> bBox.id == path.id }
                            }

                        // Unlike the single-box case, only guessable paths are considered here.
                        // Each one is hit-tested against the same tap path.
                        for (path in tappedGuessablePaths) {
                            hitTestPath(viewModel, tempPath, tapPointPath, path)
                        }
                    }
                }
            }
        }
    }
}
