package com.solmerix.mapgame.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.solmerix.mapgame.viewmodel.HapticsManager

private suspend fun savePhotosAfterPermission(
    capturedBitmap: MutableState<ImageBitmap?>,
    context: Context,
    hapticsManager: HapticsManager,
    hasSavedToPhotos: MutableState<Boolean>,
) {
    // Unlike saveCapturedImage, there is no permission check and no catch, so errors from
    // saveToPhotos reach the caller.
    saveToPhotos(
        capturedBitmap,
        context,
        hapticsManager,
        hasSavedToPhotos,
    )
}
