/*
 * Holds one snapshot of the map game screen's state, with defaults that describe a game not yet
 * started: ten lives, zeroed timer fields, no border status, empty paths, an empty quiz and a
 * blank game. Most fields are read-only, so a new state comes from copy with the changed values. A
 * few fields are var and can also be changed in place on an existing instance. Dialog,
 * interstitial, review and tooltip flags sit beside the game data, so one value carries both
 * gameplay progress and what the screen should show.
 */
package com.solmerix.mapgame.viewmodel

import androidx.compose.runtime.mutableStateOf
import com.solmerix.mapgame.MgBorderStatus
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.MapGamePath
import com.solmerix.mapgame.data.Quiz
import com.solmerix.mapgame.data.Twist
import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import kotlin.collections.emptySet

/**
 * The var fields take part in the generated equals and hashCode, so changing one in place changes
 * how the instance compares. gameForDialog is the only nullable field and stays null until set.
 * activeTwists and ghostingPaths both default to empty.
 */
data class GameUiState(
    val isGameStarted: Boolean = false,
    val isGameEnded: Boolean = false,
    val displayResultsDialog: Boolean = false,
    val displayRankedResultsDialog: Boolean = false,
    val displayGuessResultsDialog: Boolean = false,
    val lives: Int = 10,
    var paths: List<MapGamePath> = emptyList(),
    var pathsNoLabels: List<MapGamePath> = emptyList(),
    val startTime: Long = 0,
    val timerActive: Boolean = false,
    val secondsPassed: Int = 0,
    val millisPassed: Long = 0,
    val borderStatus: MgBorderStatus = MgBorderStatus.NONE,
    val isResetting: Boolean = false,
    val hasSeenResultsDialog: Boolean = false,
    var hasSeenFinalRankedDialog: Boolean = false,
    var hasCheckedFinalScore: Boolean = false,
    val shouldShowInterstitial: Boolean = false,
    val shouldShowInterstitialInRanked: Boolean = false,
    val shouldAskForReview: Boolean = false,
    var shouldShowOfflineMessage: Boolean = false,
    val hasQuickPenalty: Boolean = false,
    var quiz: Quiz = Quiz("", listOf()),
    var game: Game = Game(
        0,
        0,
        "",
        0,
        0L,
        emptyList(),
        false,
        "",
        emptyList(),
        mutableMapOf(),
        false,
        twists = emptySet()
    ).also { mutableStateOf(it) },
    val activeTwists: Set<Twist> = emptySet(),
    val isMapHidden: Boolean = false,
    val ghostingPaths: Map<String, Triple<Long, Float, Float>> = emptyMap(),
    val shouldRecalculateBoundingBoxes: Boolean = false,
    var showNotificationPermissionPrompt: Boolean = false,
    val shouldDisplayGuesses: Boolean = false,
    val shouldDisplayLives: Boolean = false,
    val isRankedGameRetrieved: Boolean = false,
    val gameForDialog: Game? = null,
    val didPlayQuickTooltip: Boolean = false,
    val isRankedSessionSubmitted: Boolean = false
)
