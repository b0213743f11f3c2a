package com.solmerix.mapgame.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.ContextCompat

import com.solmerix.mapgame.viewmodel.HapticsManager

private suspend fun saveCapturedImage(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    capturedBitmap: MutableState<ImageBitmap?>,
    hapticsManager: HapticsManager,
    hasSavedToPhotos: MutableState<Boolean>,
) {
    // Check for legacy permission on Android 9 and below
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        // Android 10 and later skip this check and save without requesting storage permission.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Returns without saving, so the save does not happen in this call.
            return
        }
    }

    try {
        saveToPhotos(
            capturedBitmap,
            context,
            hapticsManager,
            hasSavedToPhotos,
        )
    } catch (e: Exception) {
        // Failures are only logged and not rethrown, so the caller gets no error signal.
        Log.e("RankedScrollScreen", "Error saving image", e)
    }
}
