package com.solmerix.mapgame.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer

private suspend fun captureBitmap(
    layer: GraphicsLayer,
    capturedBitmap: MutableState<ImageBitmap?>
) {
    // Suspends until the layer's recorded content is rendered into a bitmap.
    val bitmap = layer.toImageBitmap()

    capturedBitmap.value = bitmap
}
