/*
 * Types a win or loss message into shared Compose state one character every 200 ms, or clears it
 * while the game has not ended.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solmerix.mapgame.viewmodel.GameUiState
import kotlinx.coroutines.delay

class EndGameMessageAnimation(
    private val state: State<GameUiState>,
    private val endGameMessage: MutableState<String>,
) {
    suspend operator fun invoke() {
        if (!state.value.isGameEnded) {
            endGameMessage.value = ""
            return
        }
        delay(400)
        val targetText = if (state.value.game.didWin) {
            "Got it!"
        } else {
            "Game over..."
        }
        // Appends to whatever text is already there; "Got it!" takes 7 steps, about 1.8 s
        // including the first delay.
        for (char in targetText) {
            endGameMessage.value += char
            delay(200)
        }
    }
}
