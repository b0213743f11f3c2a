/*
 * Holds the leaderboard screen's score, upload, error, offline and nickname state, with defaults
 * that start from zero scores and no error.
 */
package com.solmerix.mapgame.viewmodel

/**
 * canChangeNickname is the only flag that defaults to true; hoursRemaining is a whole-hour count
 * starting at zero.
 */
data class LbUiState(
    val prevScore: Int = 0,
    val currentScore: Int = 0,
    val isNewHighScore: Boolean = false,
    val isNewScoreForToday: Boolean = false,
    val isFirstTimeUser: Boolean = false,
    val hasUploadedFirstScore: Boolean = false,
    val isUploadingScore: Boolean = false,
    val hasError: Boolean = false,
    val hasOfflineError: Boolean = false,
    var errorMessage: String = "",
    var displayOfflineDialog: Boolean = false,
    var hasUploadedOfflineSessions: Boolean = false,
    var hasUploadedOfflineTwistUpdates: Boolean = false,
    val isChangingNickname: Boolean = false,
    val canChangeNickname: Boolean = true,
    val hoursRemaining: Int = 0
)
