/*
 * Shows the results page for one game of a ranked session. The composable reads the ranked session
 * and the UI state from GameViewModel and picks the game at gameNumber. It draws every map path on
 * a Canvas scaled to fit its box, then shows the result header, the result message, the score and
 * a Guesses button. Three local flags open the score breakdown dialog, the country info dialog and
 * the guess results sheet. getFillForPath colours each path from that game's target, win flag and
 * guesses.
 */
package com.solmerix.mapgame.ui.screens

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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.backgroundColor
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.MapGamePath
import com.solmerix.mapgame.defaultColor
import com.solmerix.mapgame.errorColor
import com.solmerix.mapgame.svgHeight
import com.solmerix.mapgame.svgWidth
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.CountryInfoDialog
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.ui.widgets.ResultsMessage
import com.solmerix.mapgame.ui.widgets.ScoreExplanationDialog
import com.solmerix.mapgame.ui.widgets.TwistsRow
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.getResultsHeader
import com.solmerix.mapgame.viewmodel.GameViewModel

@Composable
fun RankedGameTab(
    viewModel: GameViewModel,
    gameNumber: Int,
) {
    // Collecting both flows as state makes the page recompose whenever the paths, twists or
    // session games change.
    val uiState = viewModel.uiState.collectAsState()
    // With skipPartiallyExpanded the sheet opens straight to full height. Holding the state here
    // keeps it across recompositions while the sheet is closed.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val rs = viewModel.rankedSession.collectAsState()

    // bounds check
    if (gameNumber >= rs.value.games.size) {
        Text("No game data available for game number $gameNumber")
        return
    }

    // The check above makes sure gameNumber is below games.size before this lookup.
    val game = rs.value.games[gameNumber]

    // local state for this page
    var showScoreExplanation by remember { mutableStateOf(false) }
    // The three flags live only in this composition, so each dialog or sheet starts closed
    // whenever the page is recreated.
    var showCountryInfo by remember { mutableStateOf(false) }
    var showGuessResults by remember { mutableStateOf(false) }

    // mapScale and mapOffset are written by onSizeChanged and read by graphicsLayer. Until the
    // first measure the map draws at scale 1 with no offset.
    var mapScale by remember { mutableFloatStateOf(1f) }
    var mapOffset by remember { mutableStateOf(Offset.Zero) }
    var boxSize by remember { mutableStateOf(IntSize.Zero) }

    val adaptiveDim = adaptiveDimensions()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(adaptiveDim.baseSpacing * 2f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header
        Text(
            text = getResultsHeader(game.didWin, game.hintsUsed),
            modifier = Modifier.padding(adaptiveDim.baseSpacing * 4f),
            fontSize = adaptiveDim.resultsHeaderFontSize,
            fontFamily = tvcdFont,
            textAlign = TextAlign.Center,
        )

        // Map section
        Box(modifier = Modifier.fillMaxHeight(0.4f)) {
            BoxWithConstraints {
                Canvas(
                    modifier = Modifier
                        .width(maxWidth)
                        .height(maxHeight)
                        .background(backgroundColor)
                        .onSizeChanged { size ->
                            boxSize = size
                            // Calculate the scale factor
                            val canvasWidth = size.width.toFloat()
                            val canvasHeight = size.height.toFloat()
                            // One scale is used for both axes, so the map keeps its aspect ratio
                            // and fits inside the canvas. For a 2000 by 1000 map on a 1000 by 400
                            // canvas, scaleX is 0.5 and scaleY is 0.4, so the scale is 0.4.
                            val scaleX = canvasWidth / svgWidth
                            val scaleY = canvasHeight / svgHeight
                            val scale = minOf(scaleX, scaleY)
                            mapScale = scale

                            // Calculate offset to center the map
                            val scaledWidth = svgWidth * scale
                            // The leftover space is split evenly on each side. In the example
                            // above the map scales to 800 by 400, which gives an offset of 100 on
                            // x and 0 on y.
                            val scaledHeight = svgHeight * scale
                            mapOffset = Offset(
                                x = (canvasWidth - scaledWidth) / 2f,
                                y = (canvasHeight - scaledHeight) / 2f,
                            )
                        }
                        .graphicsLayer {
                            scaleX = mapScale
                            scaleY = mapScale
                            translationX = mapOffset.x
                            translationY = mapOffset.y
                            // The transform origin is the top-left corner, so scaling starts at
                            // the canvas origin and the translation alone centres the map. With
                            // the default centre origin the computed offset would not line up.
                            transformOrigin = TransformOrigin(0f, 0f)
                        },
                ) {
                    // The native canvas is used because each path's path is drawn with
                    // android.graphics drawPath. A fresh Paint is made for each path on every
                    // draw.
                    drawIntoCanvas { canvas ->
                        for (path in uiState.value.paths) {
                            val paint = android.graphics.Paint().apply {
                                color = path.stroke.toArgb()
                                style = android.graphics.Paint.Style.STROKE
                            }
                            canvas.nativeCanvas.drawPath(path.path, paint)

                            // The fill is drawn after the stroke with the same Paint, so it covers
                            // the inner part of the outline.
                            paint.color = getFillForPath(path, game)
                            paint.style = android.graphics.Paint.Style.FILL
                            canvas.nativeCanvas.drawPath(path.path, paint)
                        }
                    }
                }
            }
            // The twist icons sit in the bottom-left corner over the map, and only when at least
            // one twist is active.
            if (uiState.value.activeTwists.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = adaptiveDim.baseSpacing),
                    contentAlignment = Alignment.BottomStart,
                ) {
                    TwistsRow(
                        twists = uiState.value.activeTwists,
                        iconSize = adaptiveDim.gameIconSize * 0.75f,
                    )
                }
            }
        }

        Spacer(Modifier.height(adaptiveDim.baseSpacing * 2f))

        // Both values come from game.time divided by 1000 and truncated to Int. Minutes then
        // divide by 60, so a time of 125000 gives 2.
        ResultsMessage(
            didWin = game.didWin,
            minutes = (game.time / 1000).toInt() / 60,
            seconds = (game.time / 1000).toInt(),
            hintsUsed = game.hintsUsed,
            countryToGuess = game.countryToGuess,
            onCountryInfoPress = { showCountryInfo = true },
        )

        Spacer(Modifier.height(adaptiveDim.baseSpacing * 2f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // getLocaleInt turns the integer score into the text shown next to the word points.
            Text(
                text = getLocaleInt(game.score),
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(Modifier.width(adaptiveDim.baseSpacing))
            Text(
                text = "points",
                style = MaterialTheme.typography.displaySmall,
            )
            // This opens ScoreExplanationDialog through showScoreExplanation.
            TextButton(onClick = { showScoreExplanation = true }) {
                Icon(
                    painterResource(R.drawable.question),
                    "Check points breakdown",
                    modifier = Modifier.padding(adaptiveDim.baseSpacing / 4f),
                    tint = Color.White,
                )
            }
        }

        Spacer(Modifier.height(adaptiveDim.baseSpacing * 2f))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = adaptiveDim.baseSpacing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Pressing the button sets showGuessResults, which shows GuessResultsSheet further
                // down.
                OutlinedGameButton(
                    modifier = Modifier.padding(adaptiveDim.baseSpacing),
                    text = "Guesses",
                    onClick = { showGuessResults = true },
                )
            }
        }

        // handle all the dialogs/sheets
        if (showScoreExplanation) {
            // The quick penalty flag comes from the shared UI state, not from the game record that
            // is passed in.
            ScoreExplanationDialog(
                game = game,
                hasQuickPenalty = uiState.value.hasQuickPenalty,
                onDismiss = { showScoreExplanation = false },
            )
        }

        if (showCountryInfo) {
            // The target country must be a key in allCountries. If it is not, the not-null
            // assertion throws when the dialog opens.
            val info = viewModel.allCountries[game.countryToGuess]!!
            CountryInfoDialog(country = info, onDismiss = { showCountryInfo = false })
        }

        if (showGuessResults) {
            // The sheet state made at the top is passed in here, so the sheet's open state lasts
            // across recompositions.
            GuessResultsSheet(
                viewModel = viewModel,
                game = game,
                onDismissRequest = { showGuessResults = false },
                sheetState = sheetState,
            )
        }
    }
}

/**
 * Returns an ARGB fill, and the order of the cases decides it. A path whose id contains "label"
 * keeps its own fill, even if it belongs to the target country. Paths of the target country come
 * next: MGGreen if the game was won, otherwise MGOrange. Then any country in the guesses gets
 * errorColor, and every other path gets defaultColor. So a target that was also guessed is drawn
 * in the win or lose colour, not the error colour.
 */
private fun getFillForPath(path: MapGamePath, game: Game): Int {
    return when {
        path.id.contains("label") -> path.fill.toArgb()
        path.country == game.countryToGuess -> if (game.didWin) MGGreen.toArgb() else MGOrange.toArgb()
        game.guesses.contains(path.country) -> errorColor.toArgb()
        else -> defaultColor.toArgb()
    }
}
