package com.solmerix.mapgame.viewmodel

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

private const val userFileName = "com.solmerix.mapgame.user"

/**
 * 10 × 60 × 1000 = 600,000 ms, ten minutes.
 */
private const val updateInterval = 10 * 60 * 1000L
private const val LAST_NICKNAME_CHANGE_KEY = "lastNicknameChangeTimestamp"
/**
 * Reading it without a provider throws.
 */
val LocalLeaderboardViewModel: ProvidableCompositionLocal<LeaderboardViewModel> = compositionLocalOf<LeaderboardViewModel> {
    error("LeaderboardViewModel not provided")
}
