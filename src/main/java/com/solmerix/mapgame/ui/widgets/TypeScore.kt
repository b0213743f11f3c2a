package com.solmerix.mapgame.ui.widgets

import androidx.compose.runtime.MutableState
import com.solmerix.mapgame.viewmodel.HapticsManager
import kotlinx.coroutines.delay

// Reveals the score one character at a time, with a light haptic tick on each digit
suspend fun typeScore(
    fullScoreStr: String,
    hapticsManager: HapticsManager,
    displayedScore: MutableState<String>
) {
    // Takes 50 ms per character: "12,345" finishes after 300 ms, with five haptic ticks.
    fullScoreStr.forEach { char ->
        delay(50)
        displayedScore.value += char
        if (char.isDigit()) { hapticsManager.playLight() }
    }
}
