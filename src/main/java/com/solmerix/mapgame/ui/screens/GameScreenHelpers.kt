/*
 * Holds the helpers behind the map screen: fitting the map to the view, applying zoom and pan to
 * the graphics layer, drawing paths, turning a tap into a guess, and small handlers for buttons,
 * prompts and guesses. Most functions take State or MutableState holders instead of plain values,
 * so each call reads or writes the screen's live state when it runs, even from long-lived gesture
 * or layout callbacks. The map-fitting and drawing code work in map units, and the layer transform
 * turns those into pixels.
 */
package com.solmerix.mapgame.ui.screens

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import com.solmerix.mapgame.AdaptiveDimensions
import com.solmerix.mapgame.GameMode
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.data.MapGamePath
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.svgHeight
import com.solmerix.mapgame.svgWidth
import com.solmerix.mapgame.unselectableCountries
import com.solmerix.mapgame.viewmodel.GameUiState
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each of the three specs below returns the same animation: a 2000ms tween with cubic ease-out.
 */
@Composable
private fun <S> Transition.Segment<S>.animationSpec34(): FiniteAnimationSpec<Float> = tween<Float>(2000, easing = EaseOutCubic)

@Composable
private fun <S> Transition.Segment<S>.animationSpec37(): FiniteAnimationSpec<Float> = tween<Float>(2000, easing = EaseOutCubic)

@Composable
private fun <S> Transition.Segment<S>.animationSpec40(): FiniteAnimationSpec<Float> = tween<Float>(2000, easing = EaseOutCubic)

// tapPt packs x in its high 32 bits and y in its low 32 bits
internal fun getTapPointPathAndRect(tapPt: Long): Pair<Path, RectF> {
    val tapPointPath = Path().apply {
        // Both coordinates are rebuilt from their raw float bits. The high 32 bits give x and the
        // low 32 bits give y.
        moveTo(java.lang.Float.intBitsToFloat((tapPt shr 32).toInt()), java.lang.Float.intBitsToFloat((tapPt and 0xFFFFFFFFL).toInt()))
    }
    // A square reaching 0.01 map units on each side of the tap point. For example, a tap at (12.5,
    // 40.0) gives left 12.49, top 39.99, right 12.51, bottom 40.01.
    val rect = RectF(
        java.lang.Float.intBitsToFloat((tapPt shr 32).toInt()) - 0.01f, java.lang.Float.intBitsToFloat((tapPt and 0xFFFFFFFFL).toInt()) - 0.01f,
        java.lang.Float.intBitsToFloat((tapPt shr 32).toInt()) + 0.01f, java.lang.Float.intBitsToFloat((tapPt and 0xFFFFFFFFL).toInt()) + 0.01f
    )
    // The square is added as a closed contour, so the path has an area that path operations can
    // act on. The starting point alone has none.
    tapPointPath.addRect(rect, android.graphics.Path.Direction.CW)
    return tapPointPath to rect
}

// The tap counts as a hit when nothing of the tap square lies outside the map path
internal suspend fun hitTestPath(viewModel: GameViewModel, testingPath: Path, tapPointPath: Path, mgPath: MapGamePath) {
    // The path operation and the guess call both run on the main dispatcher, whatever dispatcher
    // the caller uses.
    withContext(Dispatchers.Main) {
        // testingPath is reused between calls, so it is cleared before the tap square is copied
        // in.
        testingPath.reset()
        testingPath.addPath(tapPointPath)
        // The map path's area is subtracted from the tap square. An empty result means the square
        // lies wholly inside that path.
        testingPath.op(mgPath.path, android.graphics.Path.Op.DIFFERENCE)
        if (testingPath.isEmpty()) {
            viewModel.handleUserGuess(mgPath.country)
        }
    }
}

/**
 * A path is excluded if its id contains "labels" or is listed in unselectableCountries.
 */
internal fun isGuessable(mgPath: MapGamePath): Boolean = 
    mgPath.id != "labels" && !mgPath.id.contains("labels") && mgPath.id !in unselectableCountries

internal fun shouldShowPotionButton(
    leaderboardViewModel: LeaderboardViewModel,
    viewModel: GameViewModel,
    uiState: State<GameUiState>,
    selectedGameMode: State<GameMode>
): Boolean {
    // Idle means the game has neither started nor ended.
    val isIdle = !uiState.value.isGameEnded && !uiState.value.isGameStarted
    val isNotRanked = selectedGameMode.value != GameMode.RANKED
    // The user must have twists available. Then the button shows in an idle non-ranked game, or
    // whenever the view model reports a ranked session that has not started.
    return leaderboardViewModel.currentUser.value.hasTwistsAvailable &&
            ((isIdle && isNotRanked) || viewModel.hasNotStartedRankedSession())
}

internal fun recalculateBoundingBoxes(uiState: State<GameUiState>, pathBoxes: MutableState<List<PathBox>>) {
    // Cache the bounds of each non-label path
    val boxes = mutableListOf<PathBox>()
    // Any id containing "label" is skipped, so label layers never get bounding boxes.
    uiState.value.paths.filter { it.id != "labels" && !it.id.contains("label") }.forEach { mgPath ->
        val r = RectF()
        // exact = true computes tight bounds from the path's curves and not from its control
        // points. The bounds are in map units, so zoom and pan do not affect them.
        mgPath.path.computeBounds(r, true)
        boxes.add(PathBox(r, mgPath.id, mgPath.country))
    }
    // The whole list is replaced in one assignment, so readers never see a list that is only half
    // filled.
    pathBoxes.value = boxes
}

private fun invokeFunction(block: () -> Unit) = block()

private fun dismissResults(viewModel: GameViewModel) = viewModel.dismissResultsDialog()

private fun dismissRankedResults(viewModel: GameViewModel) = viewModel.dismissRankedResultsDialog()

/**
 * The medium haptic plays before the block runs.
 */
private fun playMediumAndInvoke(viewModel: GameViewModel, block: () -> Unit) {
    viewModel.hapticsManager.playMedium()
    block()
}

private fun repickQuiz(viewModel: GameViewModel) = viewModel.repickQuiz()

private fun invokeAndHideOfflineMessage(block: () -> Unit, uiState: State<GameUiState>) {
    block()
    // The offline flag is set on the current state object only after block has run.
    uiState.value.shouldShowOfflineMessage = false
}

private fun handleResumeIfToday(viewModel: GameViewModel, selectedGameMode: State<GameMode>) {
    // The resume handler runs only in TODAY mode and does nothing in other modes.
    if (selectedGameMode.value == GameMode.TODAY) {
        viewModel.handleResume()
    }
}

// --- GAME MAP LOGIC ---

// Fits the 200x100 map into the view and centers it.
internal fun onLayoutSizeChanged(
    viewport: MutableState<IntSize>,
    scale: MutableFloatState,
    baseScale: MutableFloatState,
    offset: MutableState<Offset>,
    panOffset: MutableState<Offset>,
    uiState: State<GameUiState>,
    boxes: MutableState<List<PathBox>>,
    size: IntSize,
) {
    viewport.value = size
    val viewW = size.width.toFloat()
    val viewH = size.height.toFloat()
    // The smaller of the two ratios is chosen so the whole map fits. The other axis is left with
    // empty space, which the offsets below split evenly.
    val s = minOf(viewW / svgWidth, viewH / svgHeight)
    // The live scale and the baseline are both set to the fitted value, so any zoom is lost when
    // the view size changes.
    setScale(scale, s)
    setBaseScale(baseScale, s)
    // These offsets are in map units, not pixels, because they are divided by s. Both are negated,
    // as the layer translates by -offset * s. For the 1000x400 example, centerX =
    // -((1000 - 800) / 4 / 2) = -25, and centerY = -((400 - 400) / 4 / 2) = 0.
    val centerX = -((viewW - svgWidth * s) / s / 2)
    val centerY = -((viewH - svgHeight * s) / s / 2)
    // The live pan and the baseline pan are set to the same centered offset.
    offset.value = Offset(centerX, centerY)
    panOffset.value = Offset(centerX, centerY)
    // Bounds are refilled after every size change, and they are always computed in map units.
    recalculateBoundingBoxes(uiState, boxes)
}

// While resetting, the animated values drive the layer instead of the current zoom and pan.
internal fun graphicsLayerBlock(
    uiState: State<GameUiState>,
    resetScaleState: State<Float>,
    scale: MutableFloatState,
    resetX: State<Float>,
    offset: State<Offset>,
    resetY: State<Float>,
    layer: GraphicsLayerScope,
) {
    // While resetting, the animated scale drives the layer. Otherwise the live gesture scale does.
    layer.scaleX = if (currentUiState(uiState).isResetting) resetScale(resetScaleState) else scale.floatValue
    layer.scaleY = if (currentUiState(uiState).isResetting) resetScale(resetScaleState) else scale.floatValue
    // The animated reset translations already include the scale factor, so only their sign is
    // flipped here. The live offset is still in map units and is multiplied by the scale.
    layer.translationX = if (currentUiState(uiState).isResetting) {
        -resetTranslateX(resetX)
    } else {
        -offset.value.x * scale.floatValue
    }
    layer.translationY = if (currentUiState(uiState).isResetting) {
        -resetTranslateY(resetY)
    } else {
        -offset.value.y * scale.floatValue
    }
    // Scaling from the top-left corner keeps the rule that a map point at the offset lands at the
    // view's top-left. For example, an offset x of -25 at scale 4 moves the map 100 pixels right.
    layer.transformOrigin = TransformOrigin(0f, 0f)
}

internal fun drawPaths(uiState: State<GameUiState>, drawScope: DrawScope) {
    val canvas = drawScope.drawContext.canvas
    // A new Paint is created on every draw pass and reused for all paths in it.
    val paint = Paint()
    for (path in currentUiState(uiState).paths) {
        paint.color = path.stroke.toArgb()
        // The stroke is drawn first and the fill second, so each fill paints over the inner half
        // of its own outline. Later paths draw over earlier ones.
        paint.style = Paint.Style.STROKE
        canvas.nativeCanvas.drawPath(path.path, paint)
        paint.color = path.fill.toArgb()
        paint.style = Paint.Style.FILL
        canvas.nativeCanvas.drawPath(path.path, paint)
    }
}

// --- GAME CONTROLS LOGIC ---

internal fun onStartClick(model: GameViewModel) {
    // The medium haptic plays before the game starts.
    model.hapticsManager.playMedium()
    model.startGame()
}

internal fun onShowResults(model: GameViewModel) {
    // onShowResults and onResultsButtonClick both call displayResults.
    model.displayResults()
}

internal fun onResultsButtonClick(model: GameViewModel) {
    model.displayResults()
}

internal fun onRetryGame(model: GameViewModel) {
    // The haptic plays first, then a new quiz is picked, then the game is reset, in that order.
    model.hapticsManager.playMedium()
    model.repickQuiz()
    model.resetGame()
}

internal fun onShowRankedResults(model: GameViewModel) {
    model.displayRankedResults()
}

internal fun onNextRankedGame(model: GameViewModel) {
    // The haptic plays before moving to the next ranked game.
    model.hapticsManager.playMedium()
    model.onNextRankedGame()
}

internal fun onRankedLaunch(
    scope: CoroutineScope,
    model: LeaderboardViewModel,
    onNavigateToFinalRankedResults: () -> Unit,
    uiState: State<GameUiState>,
    rankedSession: State<RankedSession>,
) {
    // FinalScoreCheckAction is built and called inside a coroutine of the given scope, so its work
    // is cancelled if that scope is cancelled.
    scope.launch { FinalScoreCheckAction(model, onNavigateToFinalRankedResults, uiState, rankedSession)() }
}

internal fun onDismissPrompt(model: GameViewModel, state: MutableState<Boolean>) {
    // The light haptic plays, then the given flag is set to true.
    model.hapticsManager.playLight()
    state.value = true
}

@Composable
internal fun AnimatedVisibilityScope.loadingIndicator(dimensions: AdaptiveDimensions) {
    // This is an extension on AnimatedVisibilityScope, so it can be called only from
    // AnimatedVisibility content. It fills the area with black and centers the pouring-potion
    // image at twice the game icon size.
    Box(
        modifier = Modifier.Companion.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Companion.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.potion_pouring),
            contentDescription = "Loading",
            modifier = Modifier.Companion.size(dimensions.gameIconSize * 2f),
        )
    }
}

internal fun onGuessChanged(state: MutableState<String?>, guess: String?) {
    setGuessText(state, guess)
}

internal fun onGuessFocusChanged(state: MutableState<Boolean>, isFocused: Boolean) {
    state.value = isFocused
}

internal fun onSubmitGuess(
    state: MutableState<String?>,
    model: GameViewModel,
    isFocused: MutableState<Boolean>,
) {
    // A null guess sends nothing, but the text and focus are still cleared below.
    state.value?.let {
        model.handleUserGuess(it)
    }
    setGuessText(state, null)
    isFocused.value = false
}

internal fun onOnboardingDismiss(manager: SettingsManager, state: MutableState<Boolean>) {
    state.value = false
    // The local flag closes the dialog now, and the stored setting keeps it from showing on later
    // visits.
    manager.shouldShowOnboarding = false
}

internal fun onWelcomeDismiss(state: MutableState<Boolean>) {
    state.value = false
}

internal fun onTwistToggle(model: GameViewModel, twist: Twist) {
    model.toggleTwist(twist)
}

internal fun twistProgress(model: LeaderboardViewModel, twist: Twist) = model.getTwistProgress(twist)

internal fun onTipDismiss(state: MutableState<Boolean>) {
    state.value = false
}

internal fun onDismissTwistNudge(model: LeaderboardViewModel) {
    model.dismissTwistNudge()
}

internal fun onDismissTwistsAvailable(model: LeaderboardViewModel) {
    model.dismissTwistsAvailable()
}

internal fun onDismissNewTwistUnlocks(model: LeaderboardViewModel) {
    model.dismissNewTwistUnlocks()
}

internal fun onNotificationPromptDismiss(manager: SettingsManager, viewModel: GameViewModel) {
    // Being asked is recorded in settings before the view model clears its prompt flag.
    manager.hasBeenAskedForNotifications = true
    // The view model replaces its state with the flag cleared, so the screen sees it and the sheet closes.
    viewModel.dismissNotificationPrompt()
}

@Composable
fun PotionButton(modifier: Modifier = Modifier.Companion, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(adaptiveDimensions().gameIconSize * 2.5f),
    ) {
        Image(
            painter = painterResource(R.drawable.potion),
            contentDescription = "Potion"
        )
    }
}

// Accessors for the screen's state holders
internal fun currentUiState(state: State<GameUiState>) = state.value

/**
 * Each accessor below returns its holder's value at call time. A caller that reads through one
 * inside a layout or draw callback is tracked by that phase.
 */
private fun currentGameMode(state: State<GameMode>) = state.value

internal fun currentRankedSession(state: State<RankedSession?>) = state.value

private fun isNudgeVisible(state: State<Boolean>) = state.value

private fun isOnboardingVisible(state: State<Boolean>) = state.value

private fun isPromptVisible(state: State<Boolean>) = state.value

private fun selectedTwists(state: State<Set<Twist>>) = state.value

/**
 * setGuessText backs both guess handlers. Passing null clears the guess.
 */
private fun setGuessText(state: MutableState<String?>, guess: String?) {
    state.value = guess
}

private fun setBaseScale(state: MutableFloatState, scale: Float) {
    // setBaseScale and setScale write floatValue directly, so no Float boxing happens.
    state.floatValue = scale
}

internal fun setScale(state: MutableFloatState, scale: Float) {
    state.floatValue = scale
}

/**
 * The three reset accessors read the animated values that graphicsLayerBlock uses only while
 * isResetting is true.
 */
private fun resetScale(state: State<Float>) = state.value

private fun resetTranslateX(state: State<Float>) = state.value

private fun resetTranslateY(state: State<Float>) = state.value

internal fun setHint(state: MutableState<String>, hint: String) {
    // setHint replaces the whole string.
    state.value = hint
}

private fun setPathBoxes(state: MutableState<List<PathBox>>, list: List<PathBox>) {
    // setPathBoxes replaces the list in one assignment, in the same way recalculateBoundingBoxes
    // does.
    state.value = list
}
