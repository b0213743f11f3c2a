/*
 * Turns pinch and pan gestures into updates of a shared map scale and offset, ignoring them before
 * the game starts or during a reset.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.solmerix.mapgame.viewmodel.GameUiState

class TransformGestureHandler(
    private val state: State<GameUiState>,
    private val currentScale: MutableFloatState,
    private val currentOffset: MutableState<Offset>
) {
    suspend operator fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, _ ->
            // Block map gestures if resetting
            if (state.value.isGameStarted && !state.value.isResetting) {
                val oldScale = currentScale.floatValue
                val newScale = (currentScale.floatValue * zoom)

                currentScale.floatValue = newScale
                // Keeps the content point under the centroid fixed while zooming, then shifts by
                // the pan divided by the old scale; e.g. offset 0, centroid 100, zoom 2 from scale
                // 1 gives 0 + 100 − 50 = 50, and 50 + 100/2 is still 100.
                currentOffset.value = currentOffset.value + (centroid / oldScale) - ((centroid / newScale) + (pan / oldScale))
            }
        }
    }
}
