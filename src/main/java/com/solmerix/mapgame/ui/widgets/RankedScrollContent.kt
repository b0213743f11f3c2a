/*
 * Draws a results card for a ranked session: a themed scroll image, a world map colored by each
 * game's outcome, the score, the per-country results, average stats, rankings, a medal and a
 * closing line. RankedScrollContent sizes everything from the screen height and runs one timed
 * coroutine that turns on a chain of visibility flags, so the sections appear in a fixed order.
 * The small private composables each draw one section and follow the flag they are given. In
 * static mode every flag starts true, so the whole card is drawn at once with no animation.
 */
package com.solmerix.mapgame.ui.widgets

import android.graphics.Paint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.data.CountryInfo
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.MapGamePath
import com.solmerix.mapgame.data.RankData
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.data.ScrollTheme
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.utils.getDisplayCountryName
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.getPixelFlag
import com.solmerix.mapgame.utils.getTimeStringFromDistance
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.warSvgHeight
import com.solmerix.mapgame.warSvgWidth
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min

@Composable
fun RankedScrollContent(mapPaths: List<MapGamePath>, rankedSession: RankedSession, allCountriesData: Map<String, CountryInfo>, data: RankData?, theme: ScrollTheme, isStatic: Boolean = false, hapticsManager: HapticsManager, onAnimationsComplete: () -> Unit = {}, modifier: Modifier = Modifier) {
    // The map's scale, offset and measured size are written only by the Canvas's onSizeChanged and
    // read in its graphicsLayer.
    val mapScale = remember { mutableFloatStateOf(1f) }
    val mapOffset = remember { mutableStateOf(Offset.Zero) }
    val mapSize = remember { mutableStateOf(IntSize.Zero) }

    // Each flag starts as isStatic, so a static card starts fully shown and the LaunchedEffect
    // below has nothing left to reveal.
    val showScore = remember { mutableStateOf(isStatic) }
    val showCountries = remember { mutableStateOf(isStatic) }
    val showStats = remember { mutableStateOf(isStatic) }
    val showRanks = remember { mutableStateOf(isStatic) }
    val showMedal = remember { mutableStateOf(isStatic) }
    val showCTA = remember { mutableStateOf(isStatic) }

    // The static text uses the plain toString of the score, while the animated path below formats
    // it through getLocaleInt.
    val displayedScore = remember { mutableStateOf(if (isStatic) rankedSession.finalScore.toString() + " POINTS" else "") }

    val coroutineScope = rememberCoroutineScope()

    val fullScore = rankedSession.finalScore
    // The card is half the screen height, capped at 600dp; for example an 800dp screen gives
    // 400dp, and a 1400dp screen gives 600dp.
    val constrainedHeight = min(
        (LocalConfiguration.current.screenHeightDp * 0.5f),
        600f
    ).dp
    // Width is height / 1.25, a 4:5 card: 400dp high gives 320dp wide.
    val constrainedWidth = constrainedHeight / 1.25f
    // Font sizes scale with card width: 320dp wide gives 320 / 1146 * 30, about 8.4, so the score
    // text is about 8.4sp.
    val baseSpacing = constrainedWidth / 1146f * 30f

    // dimensions.baseSpacing sets only the spacer gaps, while the local baseSpacing above sets
    // font sizes and text offsets.
    val dimensions = adaptiveDimensions()

    // Keyed on Unit, so it runs once when the card enters composition. The delays add up to 2100ms
    // before onAnimationsComplete is called, and in static mode it returns at once, so the
    // callback is never called.
    LaunchedEffect(Unit) {
        if (!isStatic) {
            delay(300)
        } else {
            return@LaunchedEffect
        }

        showScore.value = true
        val targetText = getLocaleInt(fullScore) + " POINTS"

        // Runs in its own coroutine, so setting the final score text and the light haptic do not
        // hold up the 1100ms wait that follows.
        coroutineScope.launch {
            displayedScore.value = targetText
            hapticsManager.playLight()
        }

        delay(1100)

        // Each later flag switches on after the short pause before it, in the order countries,
        // stats, ranks, medal, then the closing line, with haptics of rising strength up to the
        // medal.
        showCountries.value = true
        hapticsManager.playMedium()
        delay(100)

        showStats.value = true
        delay(100)

        showRanks.value = true
        delay(200)

        showMedal.value = true
        hapticsManager.playHeavy()
        delay(200)

        showCTA.value = true
        hapticsManager.playLight()
        delay(100)

        onAnimationsComplete()
    }

    Box(
        modifier = modifier.height(constrainedHeight).width(constrainedWidth),
        contentAlignment = Alignment.TopStart
    ) {
        // A theme change fades the scroll image across 300ms instead of swapping it at once.
        Crossfade(targetState = theme, animationSpec = tween(300), label = "scrollBackground") { currentTheme ->
            Image(painter = painterResource(currentTheme.scrollImage), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        }

        // The content sits inside 15% side margins and a 5% top margin, so it stays within the
        // scroll image.
        Column(
            modifier = Modifier
                .height(constrainedHeight)
                .padding(horizontal = constrainedWidth * 0.15f)
                .padding(top = constrainedHeight * 0.05f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The map gets the top 20% of the card height.
            Box(modifier = Modifier.height(constrainedHeight * 0.2f).padding(top = constrainedHeight * 0.01f), contentAlignment = Alignment.TopStart) {
                BoxWithConstraints {
                    Canvas(modifier = Modifier
                        .width(maxWidth)
                        .height(maxHeight)
                        .onSizeChanged { size ->
                            mapSize.value = size
                            val width = size.width.toFloat()
                            val height = size.height.toFloat()
                            // Fit the 930x432 map into the available area
                            val (scaleX, scaleY) = width / warSvgWidth to height / warSvgHeight
                            // The smaller of the two ratios is used so the whole map fits; if the
                            // x ratio is 0.3 and the y ratio 0.25, 0.25 is used and the spare
                            // width is split evenly left and right.
                            val scale = if (scaleX < scaleY) scaleX else scaleY
                            mapScale.floatValue = scale
                            mapOffset.value = Offset((width - warSvgWidth * scale) / 2f, (height - warSvgHeight * scale) / 2f)
                        }
                        .graphicsLayer { scaleX = mapScale.floatValue; scaleY = mapScale.floatValue; translationX = mapOffset.value.x; translationY = mapOffset.value.y; transformOrigin = TransformOrigin(0f, 0f) }) {
                        val canvas = drawContext.canvas
                        mapPaths.forEach { mapPath ->
                            val fillPaint = Paint().apply { color = theme.mapDefaultColor.toArgb(); style = Paint.Style.STROKE }
                            canvas.nativeCanvas.drawPath(mapPath.path, fillPaint)
                            // Color each country by whether its game was won
                            val results = rankedSession.games.associate { game -> allCountriesData[game.countryToGuess]?.cca2 to game.didWin }
                            // Uses the second-to-last space-separated token of the path's country,
                            // or the only token if there is just one; "a FR b" gives "FR". A code
                            // with no game gives null and the default color.
                            val didWin = results[mapPath.country.split(" ").takeLast(2).firstOrNull()]
                            fillPaint.color = when (didWin) {
                                true -> theme.mapFoundColor.toArgb()
                                false -> theme.mapNotFoundColor.toArgb()
                                null -> theme.mapDefaultColor.toArgb()
                            }
                            fillPaint.style = Paint.Style.FILL
                            canvas.nativeCanvas.drawPath(mapPath.path, fillPaint)
                        }
                    }
                }
            }
            Spacer(Modifier.height(dimensions.baseSpacing))
            // The score line fades in, and until the text is set it shows only "SCORE: ".
            AnimatedContentWrapper(showScore.value, isStatic, fadeIn()) {
                Text(text = if (displayedScore.value.isNotEmpty()) "SCORE: ${displayedScore.value}" else "SCORE: ", color = theme.textColor, fontSize = baseSpacing.value.sp, fontFamily = tvcdFont)
            }
            Spacer(Modifier.height(dimensions.baseSpacing))
            // animateContentSize makes the row grow smoothly as country items slide in, with gaps
            // of 5% of the card width.
            Row(modifier = Modifier.animateContentSize(), horizontalArrangement = Arrangement.spacedBy(constrainedWidth * 0.05f), verticalAlignment = Alignment.Top) {
                rankedSession.games.forEach { game ->
                    AnimatedVisibility(showCountries.value, enter = slideInVertically() + fadeIn()) {
                        CountryItem(game, allCountriesData[game.countryToGuess], theme, baseSpacing, constrainedHeight)
                    }
                }
            }
            Spacer(Modifier.height(dimensions.baseSpacing))
            StatsRow(
                rankedSession.games.map { it.time }.average().toInt(),
                rankedSession.games.map { it.hintsUsed }.average().toInt(),
                showStats.value,
                theme,
                baseSpacing
            )
            Spacer(Modifier.height(dimensions.baseSpacing))
            RankingsRow(data, showRanks.value, theme, baseSpacing)
            Spacer(Modifier.height(dimensions.baseSpacing))
            // The medal scales in after the rankings, and the theme crossfade swaps its image.
            AnimatedContentWrapper(showMedal.value, isStatic, scaleIn()) {
                Crossfade(targetState = theme, animationSpec = tween(300), label = "scrollBackground") { currentTheme -> Image(painter = painterResource(currentTheme.medalImage), contentDescription = "medal", modifier = Modifier.height(constrainedHeight * 0.1f)) }
            }
            Spacer(Modifier.height(dimensions.baseSpacing))
            AnimatedContentWrapper(showCTA.value, isStatic, fadeIn()) {
                // maxLines = 1 keeps the closing line on one row at 0.8 of the base font size.
                Text(text = "JOIN THE FUN WITH THE MAPGAME APP!", color = theme.textColor, fontSize = (baseSpacing * 0.8f).value.sp, fontFamily = tvcdFont, maxLines = 1)
            }
        }
    }
}

@Composable
private fun AnimatedContentWrapper(isVisible: Boolean, isStatic: Boolean, enter: EnterTransition, content: @Composable () -> Unit) {
    if (isStatic) {
        content()
    } else {
        AnimatedVisibility(isVisible, enter = enter) {
            content()
        }
    }
}

@Composable
private fun CountryItem(game: Game, info: CountryInfo?, theme: ScrollTheme, baseSpacing: Dp, constrainedHeight: Dp) {
    Column(modifier = Modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(constrainedHeight * 0.005f)) {
        Text(text = getDisplayCountryName(game.countryToGuess).uppercase(), color = theme.textColor, fontSize = (baseSpacing * 0.8f).value.sp, fontFamily = tvcdFont, maxLines = 1)
        // When the country info is null, the flag falls back to the "US" flag resource.
        Image(painter = painterResource(getPixelFlag(LocalContext.current, info?.cca2 ?: "US")), contentDescription = "flag for ${game.countryToGuess}", modifier = Modifier.height(constrainedHeight * 0.03f))
        // The mark image and its description both follow didWin.
        Image(painter = painterResource(if (game.didWin) theme.checkmarkImage else theme.errorImage), contentDescription = if (game.didWin) "checkmark" else "not found", modifier = Modifier.size(constrainedHeight * 0.02f))
    }
}

@Composable
private fun StatsRow(avgTime: Int, avgHints: Int, visible: Boolean, theme: ScrollTheme, baseSpacing: Dp, modifier: Modifier = Modifier) {
    // The two stats share the row evenly, and each one slides in from its own side.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // The average time slides in from 50px to the left, and the hint count comes in from the
        // right.
        AnimatedVisibility(visible, enter = slideInHorizontally { -50 } + fadeIn()) {
            Box(modifier = Modifier, contentAlignment = Alignment.TopCenter) {
                // Children of a Box overlap, so the Spacer does not separate them; the value is
                // pushed down by baseSpacing so it sits under the label drawn at the top.
                Text(text = getTimeStringFromDistance(avgTime.toLong()), color = theme.textColor, fontSize = (baseSpacing * 0.8f).value.sp, fontFamily = tvcdFont, modifier = Modifier.offset(y = baseSpacing))
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = "AVG TIME", color = theme.textColor, fontSize = (baseSpacing * 0.7f).value.sp, fontFamily = tvcdFont,)
            }
        }
        AnimatedVisibility(visible, enter = slideInHorizontally { 50 } + fadeIn()) {
            Box(modifier = Modifier, contentAlignment = Alignment.TopCenter) {
                Text(text = avgHints.toString(), color = theme.textColor, fontSize = (baseSpacing * 0.8f).value.sp, fontFamily = tvcdFont, modifier = Modifier.offset(y = baseSpacing))
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = "AVG HINTS", color = theme.textColor, fontSize = (baseSpacing * 0.7f).value.sp, fontFamily = tvcdFont,)
            }
        }
    }
}

@Composable
private fun RankingsRow(data: RankData?, visible: Boolean, theme: ScrollTheme, baseSpacing: Dp, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives each rank half the row, so a long rank string is cut off with an
        // ellipsis instead of pushing the other one aside.
        AnimatedVisibility(visible, enter = slideInHorizontally { -50 } + fadeIn(), modifier = Modifier.weight(1f)) {
            Box(modifier = Modifier, contentAlignment = Alignment.TopCenter) {
                // Null data shows "--"; otherwise the text is "#", the locale-formatted rank, " OF
                // ", then the locale-formatted total.
                Text(text = data.let { if (it == null) "--" else "#" + getLocaleInt(it.todayRank) + " OF " + getLocaleInt(it.todayTotal) }, color = theme.textColor, fontSize = (baseSpacing * 0.8f).value.sp, fontFamily = tvcdFont, modifier = Modifier.offset(y = baseSpacing), overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = "TODAY'S RANK", color = theme.textColor, fontSize = (baseSpacing * 0.7f).value.sp, fontFamily = tvcdFont,)
            }
        }
        AnimatedVisibility(visible, enter = slideInHorizontally { 50 } + fadeIn(), modifier = Modifier.weight(1f)) {
            Box(modifier = Modifier, contentAlignment = Alignment.TopCenter) {
                // This uses the same format as today's rank, built from the all-time fields.
                Text(text = data.let { if (it == null) "--" else "#" + getLocaleInt(it.alltimeRank) + " OF " + getLocaleInt(it.alltimeTotal) }, color = theme.textColor, fontSize = (baseSpacing * 0.8f).value.sp, fontFamily = tvcdFont, modifier = Modifier.offset(y = baseSpacing), overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = "ALL-TIME RANK", color = theme.textColor, fontSize = (baseSpacing * 0.7f).value.sp, fontFamily = tvcdFont,)
            }
        }
    }
}
