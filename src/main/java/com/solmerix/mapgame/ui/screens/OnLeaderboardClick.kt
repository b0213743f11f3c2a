/*
 * Plays a light haptic at once, then starts leaderboardLaunch in the caller's scope without
 * waiting for it to finish.
 */
package com.solmerix.mapgame.ui.screens

import com.solmerix.mapgame.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun onLeaderboardClick(model: GameViewModel, scope: CoroutineScope) {
    model.hapticsManager.playLight()
    scope.launch { leaderboardLaunch(model) }
}
