/*
 * SharedPreferences file and key holding HapticsManager's haptics opt-out flag.
 */
package com.solmerix.mapgame.viewmodel

const val hapticsPrefsKey = "HapticsPrefs"
const val disableHapticsKey = "shouldDisableHaptics"
