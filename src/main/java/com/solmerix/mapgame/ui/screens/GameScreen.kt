package com.solmerix.mapgame.ui.screens

import android.graphics.Path
import android.graphics.RectF
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solmerix.mapgame.GameMode
import com.solmerix.mapgame.data.MapGamePath
import com.solmerix.mapgame.unselectableCountries
import com.solmerix.mapgame.viewmodel.GameUiState
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lasts 2000 ms with ease-out.
 */
@Composable
private fun <S> Transition.Segment<S>.animationSpec34(): FiniteAnimationSpec<Float> = tween<Float>(2000, easing = EaseOutCubic)

@Composable
private fun <S> Transition.Segment<S>.animationSpec37(): FiniteAnimationSpec<Float> = tween<Float>(2000, easing = EaseOutCubic)

@Composable
private fun <S> Transition.Segment<S>.animationSpec40(): FiniteAnimationSpec<Float> = tween<Float>(2000, easing = EaseOutCubic)

// tapPt packs x in its high 32 bits and y in its low 32 bits
private fun getTapPointPathAndRect(tapPt: Long): Pair<Path, RectF> {
    val tapPointPath = Path().apply {
        moveTo(java.lang.Float.intBitsToFloat((tapPt shr 32).toInt()), java.lang.Float.intBitsToFloat((tapPt and 0xFFFFFFFFL).toInt()))
    }
    // The tap square spans 0.01 on each side of the point, so (3.0, 4.0) gives left 2.99, top
    // 3.99, right 3.01, bottom 4.01.
    val rect = RectF(
        java.lang.Float.intBitsToFloat((tapPt shr 32).toInt()) - 0.01f, java.lang.Float.intBitsToFloat((tapPt and 0xFFFFFFFFL).toInt()) - 0.01f,
        java.lang.Float.intBitsToFloat((tapPt shr 32).toInt()) + 0.01f, java.lang.Float.intBitsToFloat((tapPt and 0xFFFFFFFFL).toInt()) + 0.01f
    )
    // The square gives the path an area, which the DIFFERENCE test needs; a moveTo alone has none.
    tapPointPath.addRect(rect, android.graphics.Path.Direction.CW)
    return tapPointPath to rect
}

// The tap counts as a hit when nothing of the tap square lies outside the map path
private suspend fun hitTestPath(viewModel: GameViewModel, testingPath: Path, tapPointPath: Path, mgPath: MapGamePath) {
    // Both the path operations and the guess callback run on the main dispatcher, whatever context
    // the caller uses.
    withContext(Dispatchers.Main) {
        // testingPath is reused, so clearing it drops the previous tap's contours before the new
        // test.
        testingPath.reset()
        testingPath.addPath(tapPointPath)
        testingPath.op(mgPath.path, android.graphics.Path.Op.DIFFERENCE)
        if (testingPath.isEmpty()) {
            viewModel.handleUserGuess(mgPath.country)
        }
    }
}

private fun isGuessable(mgPath: MapGamePath): Boolean = 
    mgPath.id != "labels" && !mgPath.id.contains("labels") && mgPath.id !in unselectableCountries

private fun shouldShowPotionButton(
    leaderboardViewModel: LeaderboardViewModel,
    viewModel: GameViewModel,
    uiState: State<GameUiState>,
    selectedGameMode: State<GameMode>
): Boolean {
    val isIdle = !uiState.value.isGameEnded && !uiState.value.isGameStarted
    val isNotRanked = selectedGameMode.value != GameMode.RANKED
    // The button needs twists plus either an idle non-ranked game or a ranked session not yet
    // started.
    return leaderboardViewModel.currentUser.value.hasTwistsAvailable &&
            ((isIdle && isNotRanked) || viewModel.hasNotStartedRankedSession())
}

private fun recalculateBoundingBoxes(uiState: State<GameUiState>, pathBoxes: MutableState<List<PathBox>>) {
    // Cache the bounds of each non-label path
    val boxes = mutableListOf<PathBox>()
    // Any id containing "label", which includes "labels", gets no bounding box.
    uiState.value.paths.filter { it.id != "labels" && !it.id.contains("label") }.forEach { mgPath ->
        val r = RectF()
        mgPath.path.computeBounds(r, true)
        boxes.add(PathBox(r, mgPath.id, mgPath.country))
    }
    // The new list is assigned once, so observers get a single update.
    pathBoxes.value = boxes
}

private fun invokeFunction(block: () -> Unit) = block()

private fun dismissResults(viewModel: GameViewModel) = viewModel.dismissResultsDialog()

private fun dismissRankedResults(viewModel: GameViewModel) = viewModel.dismissRankedResultsDialog()

private fun playMediumAndInvoke(viewModel: GameViewModel, block: () -> Unit) {
    viewModel.hapticsManager.playMedium()
    block()
}

private fun repickQuiz(viewModel: GameViewModel) = viewModel.repickQuiz()

private fun invokeAndHideOfflineMessage(block: () -> Unit, uiState: State<GameUiState>) {
    block()
    // The flag is cleared only after the block returns without throwing.
    uiState.value.shouldShowOfflineMessage = false
}

private fun handleResumeIfToday(viewModel: GameViewModel, selectedGameMode: State<GameMode>) {
    if (selectedGameMode.value == GameMode.TODAY) {
        viewModel.handleResume()
    }
}
