/*
 * Shows the end-of-game results dialog, drawing the finished map and summarising the outcome,
 * score and next steps for the current game mode. ResultsDialog reads the view model's uiState and
 * gameMode flows, so it recomposes whenever either changes. The dialog card lays out a header, a
 * scaled map canvas with an optional twists overlay, the win or loss message from ResultsMessage,
 * the score row and mode-dependent buttons. Three remembered flags, set by buttons in the card,
 * open the score explanation, country info and guess results overlays. Each overlay clears its own
 * flag when dismissed.
 */
package com.solmerix.mapgame.ui.widgets

import android.content.Intent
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.window.core.layout.WindowWidthSizeClass
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.solmerix.mapgame.GameMode
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.backgroundColor
import com.solmerix.mapgame.data.CountryInfo
import com.solmerix.mapgame.LocalWindowSizeClass
import com.solmerix.mapgame.svgHeight
import com.solmerix.mapgame.svgWidth
import com.solmerix.mapgame.ui.screens.GuessResultsSheet
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.utils.buildTimeString
import com.solmerix.mapgame.utils.getResultsHeader
import com.solmerix.mapgame.viewmodel.GameViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultsDialog(
    onDismissRequest: () -> Unit,
    viewModel: GameViewModel,
    onNavigateToStats: () -> Unit,
) {
    // collectAsState turns the view model flows into Compose state, so every new uiState or
    // gameMode value recomposes the whole dialog, map canvas included.
    val game by viewModel.uiState.collectAsState()
    val gameMode by viewModel.gameMode.collectAsState()

    // skipPartiallyExpanded makes the guess results sheet open straight to full height. The state
    // is created here so it stays the same across recompositions while the sheet is shown.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val context = LocalContext.current
    // This flag and the two below stay false until a button sets them. Each overlay resets its own
    // flag in onDismiss, so reopening one starts a fresh composition of it.
    var showScoreExplanation by remember { mutableStateOf(false) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var showCountryInfo by remember { mutableStateOf(false) }
    var showGuessResults by remember { mutableStateOf(false) }

    // scale and offset keep their identity values (1 and zero) until onSizeChanged first reports a
    // real size, so the very first frame may draw the map unscaled at the top-left corner.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    val dimensions = adaptiveDimensions()

    // The Dialog result is Unit, so this return only ends the function. A tap outside or the back
    // button calls onDismissRequest, and the caller decides whether to close.
    return Dialog(onDismissRequest = { onDismissRequest() }) {
        Card(
            shape = RoundedCornerShape(dimensions.baseSpacing * 2),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(
                modifier = Modifier
                    .wrapContentSize()
                    .padding(dimensions.baseSpacing * 2),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {

                // Result Header
                Text(
                    text = getResultsHeader(game.game.didWin, game.game.hintsUsed),
                    modifier = Modifier.padding(dimensions.baseSpacing * 4),
                    fontSize = dimensions.resultsHeaderFontSize,
                    fontFamily = tvcdFont,
                    textAlign = TextAlign.Center,
                )

                // Map canvas
                Box(
                    modifier = Modifier.fillMaxHeight(0.2f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // BoxWithConstraints exposes maxWidth and maxHeight, which the canvas uses to
                    // fill all the space left by the parent box. That box is limited to 20% of the
                    // available height.
                    BoxWithConstraints {
                        Canvas(
                            modifier = Modifier
                                .width(maxWidth)
                                .height(maxHeight)
                                .background(backgroundColor)
                                .onSizeChanged { newSize ->
                                    boxSize = newSize

                                    // The size comes straight from onSizeChanged in pixels, so
                                    // scale and offset are pixel values that match the
                                    // graphicsLayer transform below.
                                    val containerWidth = boxSize.width.toFloat()
                                    val containerHeight = boxSize.height.toFloat()

                                    // Calculate the scaling factor while maintaining the ratio
                                    val scaleX = containerWidth / svgWidth
                                    val scaleY = containerHeight / svgHeight
                                    // Taking the smaller factor fits the whole map inside the box
                                    // without distortion. For example, if scaleX is 2 and scaleY
                                    // is 0.5, scale becomes 0.5, the map fills the height, and
                                    // horizontal margins are left for the offset to split.
                                    scale = if (scaleX < scaleY) scaleX else scaleY

                                    // Center the SVG
                                    val scaledWidth = svgWidth * scale
                                    val scaledHeight = svgHeight * scale
                                    // The x offset centers the scaled map horizontally. In the 600
                                    // x 150 case the scaled width is 300, so x = (600 - 300) / 2 =
                                    // 150 and y = 0. For a 400 x 400 box, scale is 2 and y =
                                    // (400 - 200) / 2 = 100, in pixels like x.
                                    offset = Offset(
                                        x = (containerWidth - scaledWidth) / 2,
                                        y = (containerHeight - scaledHeight) / 2,
                                    )
                                }
                                .graphicsLayer {
                                    // The layer scales the drawn paths by one uniform factor, then
                                    // shifts them by the centering offset. The paths themselves
                                    // stay in map coordinates.
                                    scaleX = scale
                                    scaleY = scale
                                    translationX = offset.x
                                    translationY = offset.y
                                    // The transform origin is pinned to the top-left because the
                                    // offset was computed for scaling from that corner. With the
                                    // default centre origin, the scaled map would land away from
                                    // the computed position.
                                    transformOrigin = TransformOrigin(0f, 0f)
                                },
                            onDraw = {
                                val androidCanvas = drawContext.canvas
                                for (path in game.paths) {
                                    // The stroke pass uses the path's stroke colour. The same
                                    // Paint object is then switched to fill for the second pass,
                                    // so both passes draw the same path geometry.
                                    val nativePaint = Paint().apply {
                                        color = path.stroke.toArgb()
                                        style = Paint.Style.STROKE
                                    }
                                    androidCanvas.nativeCanvas.drawPath(path.path, nativePaint)

                                    // The fill is drawn after the outline, so it paints over the
                                    // inner half of the stroke width, and only the outer half of
                                    // the outline stays visible.
                                    nativePaint.apply {
                                        color = path.fill.toArgb()
                                        style = Paint.Style.FILL
                                    }
                                    androidCanvas.nativeCanvas.drawPath(path.path, nativePaint)
                                }
                            },
                        )
                    }
                    // The twists row is a later child of the map Box, so it is drawn on top of the
                    // map, anchored bottom-start. It is composed only when at least one twist is
                    // active.
                    if (game.activeTwists.isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(start = dimensions.baseSpacing),
                            contentAlignment = Alignment.BottomStart,
                            content = {
                                TwistsRow(
                                    twists = game.activeTwists,
                                    iconSize = dimensions.gameIconSize * 0.75f,
                                )
                            },
                        )
                    }
                }

                // Spacing is a multiple of the adaptive baseSpacing, so gaps scale with the device
                // size class rather than using fixed dp.
                Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))

                // Text for win/loss
                ResultsMessage(
                    didWin = game.game.didWin,
                    minutes = game.secondsPassed / 60,
                    seconds = game.secondsPassed,
                    hintsUsed = game.game.hintsUsed,
                    countryToGuess = game.quiz.countryToGuess,
                    onCountryInfoPress = { showCountryInfo = true },
                )

                Spacer(
                    modifier = Modifier.height(dimensions.baseSpacing * 2),
                )

                // Score Summary
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Animation is requested only while game.hasSeenResultsDialog is false. Once
                    // that flag is set in the state, the score is passed with isAnimated false.
                    AnimatedScore(
                        game.game.score,
                        isAnimated = !game.hasSeenResultsDialog,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("points", style = MaterialTheme.typography.displaySmall)
                    TextButton(
                        onClick = { showScoreExplanation = true },
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Info,
                            contentDescription = "Scoring Explanation",
                            tint = Color.Gray,
                            modifier = Modifier.graphicsLayer {
                                // shadowElevation in a graphicsLayer is measured in pixels, not
                                // dp, so the shadow looks smaller on denser screens.
                                shadowElevation = 5f
                            },
                        )
                    }
                }

                Spacer(
                    modifier = Modifier.height(dimensions.baseSpacing * 3),
                )

                // Play button
                if (gameMode == GameMode.TODAY) {
                    // In TODAY mode the main button shares a text summary instead of starting a
                    // new game, since the same daily puzzle cannot be replayed.
                    GameButton(
                        text = "SHARE",
                        onClick = {
                            viewModel.hapticsManager.playMedium()
                            val sendIntent: Intent = Intent().apply {
                                // ACTION_SEND with a text/plain type and EXTRA_TEXT lets any app
                                // that accepts plain text receive the string built by
                                // generateShareData.
                                action = Intent.ACTION_SEND
                                putExtra(Intent.EXTRA_TEXT, viewModel.generateShareData())
                                type = "text/plain"
                            }
                            val shareIntent = Intent.createChooser(sendIntent, null)
                            context.startActivity(shareIntent)
                        },
                    )
                } else {
                    // Outside TODAY mode, playAgain is called after the haptic tap. This dialog
                    // does not close itself here; the new state it receives comes from the view
                    // model.
                    GameButton(
                        text = "PLAY AGAIN",
                        onClick = {
                            viewModel.hapticsManager.playMedium()
                            viewModel.playAgain()
                        },
                    )
                }
                Spacer(Modifier.height(dimensions.baseSpacing))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Guess Results
                    OutlinedGameButton(
                        modifier = Modifier.padding(dimensions.baseSpacing),
                        text = "Guesses",
                        onClick = { showGuessResults = true },
                    )
                    // Each outlined button also carries baseSpacing padding, so this spacer adds
                    // to that padding. The gap between the two buttons is about three baseSpacing
                    // units.
                    Spacer(Modifier.width(dimensions.baseSpacing))

                    // Stats
                    OutlinedGameButton(
                        modifier = Modifier.padding(dimensions.baseSpacing),
                        text = "Stats",
                        onClick = { onNavigateToStats() },
                    )
                }

                // Another game?
                if (gameMode == GameMode.TODAY) {
                    // These daily-mode lines replace a replay option. The countdown is given the
                    // host lifecycle so it can follow the screen's lifecycle.
                    Text(
                        "Try again tomorrow!",
                        modifier = Modifier.padding(dimensions.baseSpacing * 2),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "New daily game in:",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.width(dimensions.baseSpacing))
                        CountdownTimer(
                            lifecycle = lifecycle,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }

                Spacer(
                    modifier = Modifier.height(dimensions.baseSpacing),
                )
            }
        }
        // The overlays are composed inside the Dialog content after the Card, so each one shows on
        // top of the results card while its flag is true.
        if (showScoreExplanation) {
            ScoreExplanationDialog(
                game = game.game,
                hasQuickPenalty = game.hasQuickPenalty,
                onDismiss = { showScoreExplanation = false },
            )
        }
        // The lookup and logging below run on every recomposition while the flag is true, not just
        // once when the info button is pressed.
        if (showCountryInfo) {
            val name = game.quiz.countryToGuess

            val crashlytics = Firebase.crashlytics
            // The custom key is set before the checks, so any later crash report carries the
            // country name, or the literal text "null" when there is none.
            crashlytics.setCustomKey("countryToGuess", name ?: "null")

            if (name == null) {
                crashlytics.log("Error: countryToGuess is null")
            } else if (!viewModel.allCountries.containsKey(name)) {
                crashlytics.log("Error: Country info not found for: $name")
            }

            // A null name or a name missing from allCountries both give null here. That null takes
            // the run branch below.
            val country: CountryInfo? = viewModel.allCountries[name]

            // CountryInfoDialog returns Unit, so let never produces null. The elvis branch runs
            // only when the country lookup itself returned null.
            country?.let {
                CountryInfoDialog(
                    country = it,
                    onDismiss = { showCountryInfo = false },
                )
            } ?: run {
                // The exception is recorded before it is thrown, so it reaches the crash reports
                // with its message. The throw then aborts this composition.
                crashlytics.recordException(NullPointerException("Country info is null for: $name"))
                throw NullPointerException("Country info is null for: $name")
            }
        }
        if (showGuessResults) {
            // The sheet shares the dialog's sheetState and is given the whole view model, plus the
            // finished game for its contents.
            GuessResultsSheet(
                viewModel = viewModel,
                game = game.game,
                onDismissRequest = { showGuessResults = false },
                sheetState = sheetState,
            )
        }
    }
}

/**
 * Builds the one-line win or loss sentence with the country name highlighted, an inline info
 * button after the name, and the time summary appended.
 */
@Composable
fun ResultsMessage(
    didWin: Boolean,
    minutes: Int,
    seconds: Int,
    hintsUsed: Int,
    countryToGuess: String,
    onCountryInfoPress: () -> Unit,
) {
    val dimensions = adaptiveDimensions()
    // Text and inline placeholder sizes depend on the window width class: COMPACT uses 18sp text
    // with a 24sp placeholder, MEDIUM uses 24sp and 32sp, and any other class uses 24sp for both.
    val (textSize, placeholderSize) = when (LocalWindowSizeClass.current.windowWidthSizeClass) {
        WindowWidthSizeClass.COMPACT -> 18.sp to 24.sp
        WindowWidthSizeClass.MEDIUM -> 24.sp to 32.sp
        else -> 24.sp to 24.sp
    }

    val text = buildAnnotatedString {
        if (didWin) {
            append("You found ")
        } else {
            append("The hidden country was ")
        }
        // start and end bracket only the country name. For "You found " plus "Peru", start is 10
        // and end is 14; for a loss, the 23-character prefix makes start 23.
        val start = this.length
        withStyle(
            style = SpanStyle(
                color = if (didWin) MGGreen else MGOrange,
                fontWeight = FontWeight.Bold,
            ),
        ) {
            append(countryToGuess)
        }
        // end is taken before the inline content is appended, so the placeholder falls outside the
        // annotated country range.
        val end = this.length
        // Add placeholder for inline icon
        appendInlineContent("inlineInfoButton")
        // The annotation tags the range from start to end with "country" and the country name, so
        // a click handler can map offsets back to the name.
        addStringAnnotation("country", countryToGuess, start, end)

        // The time text is appended after the placeholder, so it always follows the info button.
        append(buildTimeString(didWin, minutes, seconds, hintsUsed))
    }

    // This id must match the literal passed to appendInlineContent above. If the two differ, the
    // placeholder is left without content and no button appears.
    val inlineInfoButtonId = "inlineInfoButton"
    // The placeholder reserves a square of placeholderSize in sp, centred vertically on the text
    // line, which the IconButton composable is drawn into.
    val inlineContent = mapOf(
        inlineInfoButtonId to InlineTextContent(
            Placeholder(
                width = placeholderSize,
                height = placeholderSize,
                placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
            ),
        ) {
            // The padding nudges the button right by a quarter of baseSpacing and lifts it with
            // bottom padding, keeping it beside the country name inside the reserved square.
            IconButton(
                onClick = { onCountryInfoPress() },
                modifier = Modifier
                    .padding(start = dimensions.baseSpacing / 4)
                    .padding(bottom = dimensions.baseSpacing),
            ) {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = "Result Info",
                    tint = Color.DarkGray,
                    modifier = Modifier.size(24.dp),
                )
            }
        },
    )

    // The explicit textAlign argument overrides the Start alignment in the style, so the sentence
    // is centred. The style still supplies the size-class font size.
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = text,
        inlineContent = inlineContent,
        style = TextStyle(fontSize = textSize, textAlign = TextAlign.Start),
        textAlign = TextAlign.Center,
    )
}
