package com.solmerix.mapgame.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

private suspend fun showCapturedShareSheet(
    capturedBitmap: MutableState<ImageBitmap?>,
    context: Context,
) {
    // Forwards the holder unchecked; its bitmap may still be null.
    showShareSheet(
        capturedBitmap,
        context,
    )
}
