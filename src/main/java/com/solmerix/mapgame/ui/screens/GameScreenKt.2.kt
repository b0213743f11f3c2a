package com.solmerix.mapgame.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmerix.mapgame.AdaptiveDimensions
import com.solmerix.mapgame.BackgroundColor
import com.solmerix.mapgame.GameMode
import com.solmerix.mapgame.rememberAdaptiveDimensions
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.ui.widgets.GameButtonSize
import com.solmerix.mapgame.ui.widgets.TwistsRow
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import kotlinx.coroutines.launch

@Composable
fun GameScreen(
    onFinish: (() -> Unit)
) {
    val dimensions: AdaptiveDimensions = rememberAdaptiveDimensions()
    val scope = rememberCoroutineScope()

    val model = viewModel<GameViewModel>()
    val leaderboardModel = viewModel<LeaderboardViewModel>()
    val gameUi by model.uiState.collectAsStateWithLifecycle()
    val gameModeValue by model.gameMode.collectAsStateWithLifecycle()
    val currentGame by leaderboardModel.currentGame.collectAsStateWithLifecycle()

    // Basic Map Properties
    val mapSize = remember { mutableStateOf(IntSize(0, 0)) }
    // 1.0 is the unzoomed scale.
    val zoom = remember { mutableFloatStateOf(1.0f) }
    val rotateDegrees = remember { mutableFloatStateOf(0f) }
    val isTappedOnMap = remember { mutableStateOf(false) }
    // -1 means no country is selected.
    val selectedCountryId = remember { mutableStateOf(-1) }
    // -1 means no starting guess country is set.
    val startGuessCountry = remember { mutableStateOf(-1) }

    // Animated map transforms
    val mapScale = animateFloatAsState(targetValue = gameUi.scale)
    val mapRotation = animateFloatAsState(targetValue = gameUi.rotation)
    // The map fades to fully transparent while a guess result is shown and back to opaque
    // afterwards.
    val mapAlpha = animateFloatAsState(targetValue = if (gameUi.showingGuessResult) 0f else 1f)

    var showPotionDialog by remember { mutableStateOf(false) }
    var resultText by remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            // 1. Map canvas with size, gesture and transform handling
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .background(BackgroundColor)
                    .onSizeChanged { size ->
                        updateSize(
                            mapSize = mapSize,
                            mapZoom = zoom,
                            mapRotate = rotateDegrees,
                            tapOnMap = isTappedOnMap,
                            selectedCountryId = selectedCountryId,
                            gameUi = gameUi,
                            startGuessCountryId = startGuessCountry,
                            size = size
                        )
                    }
                    .pointerInput(Unit) {
                        // Keyed on Unit, so this gesture block starts once and is not restarted
                        // when gameUi changes on recomposition.
                        dragOnMap(gameUi, zoom, isTappedOnMap)
                    }
                    .graphicsLayer {
                        // Runs in the layer phase, so reading the animated values here redraws the
                        // map without recomposing the screen.
                        updateLayer(
                            gameUi = gameUi,
                            mapScale = mapScale.value,
                            mapZoom = zoom,
                            mapRotate = mapRotation.value,
                            tapOnMap = isTappedOnMap,
                            fadeOut = mapAlpha.value,
                            graphicsLayer = this
                        )
                    }
                    .pointerInput(Unit) {
                        // Placed after graphicsLayer, so tap positions arrive in the layer's
                        // scaled and rotated space. The drag handler above sits before the layer
                        // and gets untransformed layout positions.
                        tapOnMap(scope, gameUi, model, startGuessCountry)
                    }
            ) {
                drawOverlay(
                    gameUi = gameUi,
                    drawScope = this
                )
            }

            // 2. Start Button
            if (!gameUi.isGameStarted && !gameUi.isGameEnded) {
                // Drawn after the canvas, so it dims the map and sits under the start button.
                Box(modifier = Modifier.fillMaxSize().alpha(0.7f).background(Color(0xFF111111)))
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    GameButton(
                        text = "START GAME",
                        modifier = Modifier.align(Alignment.Center),
                        onClick = { model.startGame() }
                    )
                }
            }

            // Keyed on isGameEnded, so the text is set once when a game ends. It is not cleared on
            // restart, but it is only shown while isGameEnded is true.
            LaunchedEffect(gameUi.isGameEnded) {
                if (gameUi.isGameEnded) {
                    resultText = if (gameUi.game.didWin) "YOU WIN!" else "GAME OVER"
                }
            }

            // End-of-game buttons appear only after the results dialog has been seen, with a
            // different set per mode.
            if (gameUi.hasSeenResultsDialog) {
                if (gameModeValue == GameMode.TODAY) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        GameButton(
                            text = "RESULTS",
                            modifier = Modifier.align(Alignment.TopCenter),
                            onClick = { model.showResultsDialog() }
                        )
                    }
                }
            }
            if (gameUi.hasSeenResultsDialog) {
                if (gameModeValue == GameMode.PRACTICE) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        Row(modifier = Modifier.align(Alignment.TopCenter), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            GameButton(
                                text = "RESULTS",
                                onClick = { model.showResultsDialog() }
                            )
                            Spacer(Modifier.width(dimensions.baseSpacing * 1.5f))

                            GameButton(
                                text = "PLAY AGAIN",
                                onClick = { model.playAgain() }
                            )
                        }
                    }
                }
            }


            // 3. Ranked end-of-game options
            if (gameUi.hasSeenResultsDialog) {
                if (gameModeValue == GameMode.RANKED) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        Row(modifier = Modifier.align(Alignment.TopCenter), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            // RESULTS is offered until the final ranked dialog is seen. After
                            // that, FINAL RESULTS and PLAY AGAIN replace it.
                            if (!gameUi.hasSeenFinalRankedDialog) {
                                GameButton(
                                    text = "RESULTS",
                                    size = GameButtonSize.SMALL,
                                    onClick = { model.showResultsDialog() }
                                )
                            }
                            // The spacers are added even when a neighbouring button is absent, so
                            // the row keeps these gaps.
                            Spacer(Modifier.width(dimensions.baseSpacing * 1.5f))
                            // Shown only while gameNumber is below 3, so after game 3 no next game
                            // is offered.
                            if (currentGame.gameNumber < 3) {
                                GameButton(
                                    text = "NEXT GAME",
                                    size = GameButtonSize.SMALL,
                                    onClick = { model.nextRankedGame() }
                                )
                            }
                            Spacer(Modifier.width(dimensions.baseSpacing * 1.5f))
                            if (gameUi.hasSeenFinalRankedDialog) {
                                GameButton(
                                    text = "FINAL RESULTS",
                                    size = GameButtonSize.SMALL,
                                    onClick = {
                                        scope.launch {
                                            // onFinish runs only after submitRankedGame returns.
                                            // If the call throws, onFinish is skipped.
                                            leaderboardModel.submitRankedGame(currentGame, gameUi.game)
                                            onFinish()
                                        }
                                    }
                                )
                                Spacer(Modifier.width(dimensions.baseSpacing * 1.5f))
                                GameButton(
                                    text = "PLAY AGAIN",
                                    size = GameButtonSize.SMALL,
                                    onClick = {
                                        scope.launch { model.resetRanked() }
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // 4. Potions
            if (shouldShowPotionButton()) {
                Box(modifier = Modifier.fillMaxSize().padding(end = dimensions.baseSpacing, bottom = dimensions.baseSpacing * 2f), contentAlignment = Alignment.BottomEnd) {
                    // The timer is paused before the dialog flag is set, so time does not run
                    // while the potion dialog is open.
                    PotionButton(
                        onClick = {
                            model.pauseTimer()
                            showPotionDialog = true
                        }
                    )
                }
            }

            // 5. Twists Display (Left side)
            if (gameUi.activeTwists.isNotEmpty()) {
                Box(modifier = Modifier
                    .fillMaxSize()
                    .padding(start = dimensions.baseSpacing, bottom = dimensions.baseSpacing * 2f),
                    contentAlignment = Alignment.BottomStart) {
                    TwistsRow(
                        twists = gameUi.activeTwists,
                        iconSize = dimensions.gameIconSize * 1.5f,
                        spacing = dimensions.baseSpacing / 2f
                    )
                }
            }

            // 6. Game End UI
            if (gameUi.isGameEnded) {
                Box(modifier = Modifier.fillMaxSize().padding(bottom = dimensions.baseSpacing * 3f), contentAlignment = Alignment.TopStart) {
                    Text(
                        text = resultText,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        color = Color.White,
                        fontFamily = tvcdFont,
                        fontSize = if (gameUi.game.didWin) 40.sp else 30.sp
                    )
                }
                // The game number label is shown only in TODAY mode, at the top end corner.
                if (gameModeValue == GameMode.TODAY) {
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .padding(top = dimensions.baseSpacing)
                            .padding(end = dimensions.baseSpacing),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = "MapGame #${model.gameNumber}",
                            fontFamily = tvcdFont,
                            fontSize = 10.sp,
                            color = Color.White,
                            modifier = Modifier.align(Alignment.TopEnd)
                        )
                    }
                }
            }

            // 7. Hidden map overlay
            AnimatedVisibility(
                visible = gameUi.isMapHidden,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Added last in the Box, so the hidden-map overlay fades in above the map and
                // every button.
                animatedContent(dimensions = dimensions)
            }
        }
    }
}
