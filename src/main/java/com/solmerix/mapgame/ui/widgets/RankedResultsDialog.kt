/*
 * Shows the results dialog for a ranked game: a header, the round's map scaled to fit a canvas,
 * the time, hints and score, and messages about how many of the session's three games remain.
 * RankedResultsDialog reads uiState and rankedSession from GameViewModel and passes parts of them
 * to the three message composables below and to other widgets. Three local flags open the score
 * breakdown, the country info and the guesses sheet. Each flag is set by a control in the card and
 * cleared by that overlay's dismiss callback. The bottom button starts the next ranked game, or
 * once gameNumber reaches 3 it calls onRankedLaunch to show the final results.
 */
package com.solmerix.mapgame.ui.widgets

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.backgroundColor
import com.solmerix.mapgame.keepGoingMessages
import com.solmerix.mapgame.svgHeight
import com.solmerix.mapgame.svgWidth
import com.solmerix.mapgame.ui.screens.GuessResultsSheet
import com.solmerix.mapgame.ui.screens.onRankedLaunch
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.utils.getRandomMessage
import com.solmerix.mapgame.utils.getRankedGameMessage
import com.solmerix.mapgame.utils.getResultsHeader
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel
import kotlinx.coroutines.launch

@Composable
fun RankedResultsDialog(
    onDismissRequest: () -> Unit,
    viewModel: GameViewModel,
    onNavigateToFinalResults: () -> Unit
) {
    // The code keeps both the State holder and its delegated value. The delegate is read during
    // composition, and the holder itself is passed to onRankedLaunch.
    val uiStateState = viewModel.uiState.collectAsState()
    val uiState by uiStateState
    val leaderboardViewModel = LocalLeaderboardViewModel.current
    // With skipPartiallyExpanded set, the guesses sheet opens straight to full height with no
    // half-height stop. The state is remembered, so it persists while showGuessResults toggles the
    // sheet.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope is cancelled when the dialog leaves composition, and so is any nextRankedGame
    // call still running in it.
    val scope = rememberCoroutineScope()
    val rankedSessionState = viewModel.rankedSession.collectAsState()
    val rankedSession by rankedSessionState

    var showScoreExplanation by remember { mutableStateOf(false) }
    var showCountryInfo by remember { mutableStateOf(false) }
    var showGuessResults by remember { mutableStateOf(false) }
    // scale and offset are written only in onSizeChanged and read in graphicsLayer. They start as
    // identity (1 and zero) until the first size is known.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    val dimensions = adaptiveDimensions()

    // By default a Dialog calls onDismissRequest on a back press or a tap outside the card.
    Dialog(onDismissRequest = { onDismissRequest() }) {
        Card(
            shape = RoundedCornerShape(dimensions.baseSpacing * 2),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Column(
                modifier = Modifier
                    .wrapContentSize()
                    .padding(dimensions.baseSpacing * 2),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val resultsHeader = getResultsHeader(uiState.game.didWin, uiState.game.hintsUsed)
                Text(
                    text = resultsHeader,
                    modifier = Modifier.padding(dimensions.baseSpacing * 4),
                    fontSize = dimensions.resultsHeaderFontSize,
                    textAlign = TextAlign.Center,
                    fontFamily = tvcdFont
                )

                // The map area takes 20% of the height available to the dialog. The twists overlay
                // is stacked on top of it in the same Box.
                Box(
                    modifier = Modifier.fillMaxHeight(0.2f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // BoxWithConstraints supplies maxWidth and maxHeight so the Canvas can fill
                    // exactly the space the Box offers.
                    BoxWithConstraints {
                        Canvas(
                            modifier = Modifier
                                .width(maxWidth)
                                .height(maxHeight)
                                .background(backgroundColor)
                                .onSizeChanged { size ->
                                    // Fit the 200x100 map into the available canvas
                                    canvasSize = size
                                    val scaleX = size.width.toFloat() / svgWidth
                                    val scaleY = size.height.toFloat() / svgHeight
                                    // The smaller ratio is used so the whole map fits, and the
                                    // other axis is left with spare room. For example, a canvas 3
                                    // times svgWidth wide and 2 times svgHeight tall gets scale 2,
                                    // which leaves svgWidth px spare horizontally.
                                    scale = minOf(scaleX, scaleY)
                                    // The spare width is split evenly so the map is centred. In
                                    // the example above, offsetX is (3·svgWidth − 2·svgWidth) / 2
                                    // = svgWidth / 2.
                                    val offsetX = (size.width.toFloat() - (svgWidth * scale)) / 2f
                                    // Like offsetX, this is in pixels. For a 200x200 canvas, scale
                                    // is 1 and offsetY is (200 - 100) / 2 = 50, so the map is
                                    // centred 50 px down. For a 400x100
                                    // canvas, scale is 1, offsetX is 100 and offsetY is 0.
                                    val offsetY = (size.height.toFloat() - (svgHeight * scale)) / 2f
                                    offset = Offset(offsetX, offsetY)
                                }
                                .graphicsLayer {
                                    // Because it comes after background, this layer scales and
                                    // shifts only the paths. The background still fills the
                                    // unscaled canvas.
                                    scaleX = scale
                                    scaleY = scale
                                    translationX = offset.x
                                    translationY = offset.y
                                    // Scaling from the top-left corner keeps the map's origin at
                                    // 0,0, so the translation alone positions it. With the default
                                    // centre origin, the offsets computed above would be wrong.
                                    transformOrigin = TransformOrigin(0f, 0f)
                                }
                        ) {
                            val canvas = drawContext.canvas
                            // Paths are drawn in map coordinates, and the graphicsLayer above maps
                            // them onto the canvas.
                            uiState.paths.forEach { pathData ->
                                val nativePaint = Paint().apply {
                                    color = pathData.stroke.toArgb()
                                    style = Paint.Style.STROKE
                                }
                                canvas.nativeCanvas.drawPath(pathData.path, nativePaint)
                                // The same Paint is reused for the fill. The fill is drawn after
                                // the stroke, so it covers the inner side of the outline.
                                nativePaint.apply {
                                    color = pathData.fill.toArgb()
                                    style = Paint.Style.FILL
                                }
                                canvas.nativeCanvas.drawPath(pathData.path, nativePaint)
                            }
                        }
                    }
                    // The twists row sits over the bottom-left of the map only when at least one
                    // twist is active.
                    if (uiState.activeTwists.isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(start = dimensions.baseSpacing),
                            contentAlignment = Alignment.BottomStart
                        ) {
                            TwistsRow(
                                twists = uiState.activeTwists,
                                iconSize = dimensions.gameIconSize * 0.75f
                            )
                        }
                    }
                }

                Spacer(Modifier.height(dimensions.baseSpacing * 2))

                // The second argument is whole minutes from integer division (125 seconds gives
                // 2), and the third is the total in seconds. The trailing lambda opens the country
                // info dialog.
                ResultsMessage(
                    uiState.game.didWin,
                    uiState.secondsPassed / 60,
                    uiState.secondsPassed,
                    uiState.game.hintsUsed,
                    uiState.quiz.countryToGuess
                ) { showCountryInfo = true }

                Spacer(Modifier.height(dimensions.baseSpacing * 2))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The score animates only while hasSeenResultsDialog is false. Otherwise it is
                    // shown without animation.
                    AnimatedScore(uiState.game.score, isAnimated = !uiState.hasSeenResultsDialog)
                    Spacer(Modifier.width(dimensions.baseSpacing / 2))
                    Text(text = "points", style = MaterialTheme.typography.displaySmall)
                    // Opens ScoreExplanationDialog, which receives the game and the quick-penalty
                    // flag.
                    TextButton(onClick = { showScoreExplanation = true }) {
                        Icon(
                            painter = painterResource(id = R.drawable.question),
                            contentDescription = "Check points breakdown",
                            modifier = Modifier.padding(dimensions.baseSpacing / 4),
                            tint = Color.White
                        )
                    }
                }

                Spacer(Modifier.height(dimensions.baseSpacing * 3))

                RankedGameMessage(score = uiState.game.score)
                // A session has three games. gameNumber 1 gives 2 left, and gameNumber 3 gives 0.
                // Any gameNumber of 3 or more gives 0 or less, which both messages treat as
                // finished.
                RankedStatusMessage(gamesLeft = 3 - rankedSession.gameNumber)
                RankedKeepGoingMessage(gamesLeft = 3 - rankedSession.gameNumber)

                Spacer(Modifier.height(dimensions.baseSpacing * 2))

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = dimensions.baseSpacing),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This uses the same limit as gamesLeft, so the Next Game button appears
                    // exactly when the status message says games remain.
                    if (rankedSession.gameNumber < 3) {
                        GameButton(
                            text = "Next Game",
                            onClick = {
                                viewModel.hapticsManager.playLight()
                                scope.launch {
                                    // Runs in the composition scope, so the click handler returns
                                    // at once and the work continues in the coroutine.
                                    nextRankedGame(viewModel)
                                }
                            }
                        )
                    } else {
                        GameButton(
                            text = "Final results",
                            onClick = {
                                viewModel.hapticsManager.playLight()
                                // The states are read when the check runs, after the click.
                                onRankedLaunch(scope, leaderboardViewModel, onNavigateToFinalResults, uiStateState, rankedSessionState)
                            }
                        )
                    }

                    Spacer(Modifier.height(dimensions.baseSpacing * 2))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedGameButton(
                            text = "Guesses",
                            onClick = { showGuessResults = true },
                            modifier = Modifier.padding(dimensions.baseSpacing)
                        )
                    }
                }
            }
        }

        // The overlays are placed inside the Dialog content after the Card, so they appear above
        // the results card.
        if (showScoreExplanation) {
            ScoreExplanationDialog(uiState.game, uiState.hasQuickPenalty) { showScoreExplanation = false }
        }
        if (showCountryInfo) {
            // The !! throws if countryToGuess has no entry in allCountries.
            val country = viewModel.allCountries[uiState.quiz.countryToGuess]!!
            CountryInfoDialog(country) { showCountryInfo = false }
        }
        if (showGuessResults) {
            GuessResultsSheet(
                viewModel = viewModel,
                game = uiState.game,
                onDismissRequest = { showGuessResults = false },
                sheetState = sheetState
            )
        }
    }
}

@Composable
fun RankedGameMessage(score: Int) {
    val dimensions = adaptiveDimensions()
    // The text depends only on the score passed in.
    val message = getRankedGameMessage(score)
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = dimensions.baseSpacing),
        fontSize = dimensions.rankedMessagesFontSize,
        textAlign = TextAlign.Center
    )
}

@Composable
fun RankedStatusMessage(gamesLeft: Int) {
    val dimensions = adaptiveDimensions()
    // The game count controls the plural: 1 gives "1 more game" and 2 gives "2 more games". Zero
    // or a negative count gives the completion text.
    val message = if (gamesLeft > 0) {
        "You have $gamesLeft more game${if (gamesLeft > 1) "s" else ""} to play."
    } else {
        "You've completed all ranked games."
    }
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = dimensions.baseSpacing / 2),
        color = MGOrange,
        fontSize = (dimensions.rankedMessagesFontSize.value / 1.2f).sp,
        textAlign = TextAlign.Center
    )
}

@Composable
fun RankedKeepGoingMessage(gamesLeft: Int) {
    val dimensions = adaptiveDimensions()
    val message = if (gamesLeft > 0) {
        // Picks one entry from keepGoingMessages while games remain. The fixed congratulation is
        // shown once none remain.
        getRandomMessage(keepGoingMessages)
    } else {
        "Congratulations!"
    }
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = dimensions.baseSpacing),
        fontSize = dimensions.rankedMessagesFontSize,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
