/*
 * Delegates directly to the given view model's ranked session reset.
 */
package com.solmerix.mapgame

import com.solmerix.mapgame.viewmodel.GameViewModel

/** Сбрасывает рейтинговую сессию. */
suspend fun resetRankedSessionOf(logic: GameViewModel) {
    logic.resetRankedSession()
}
