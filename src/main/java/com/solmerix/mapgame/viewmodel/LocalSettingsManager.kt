/*
 * Gives Compose code a SettingsManager through a composition local and holds the settings file
 * name as a constant.
 */
package com.solmerix.mapgame.viewmodel

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Reading this without a provider throws IllegalStateException.
 */
val LocalSettingsManager: ProvidableCompositionLocal<SettingsManager> = compositionLocalOf { error("No SettingsManager provided") }

const val settingsFileName = "com.solmerix.mapgame.settings"
