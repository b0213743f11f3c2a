package com.solmerix.mapgame.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

private suspend fun shareCapturedToInstagram(
    capturedBitmap: MutableState<ImageBitmap?>,
    context: Context,
) {
    // Passes the holder itself; its bitmap may still be null here.
    shareToInstagramStories(capturedBitmap, context)
}
