/*
 * Draws the main menu: a world map with a moving "spotlight" glow, above a scrollable column of
 * navigation buttons. The window width class, and whether the screen is under 650dp tall, set the
 * border width, the split of height between map and buttons, and the glow radius. On entry a
 * one-time effect resets the game and then loops, picking a random point inside the map's measured
 * size as the glow's new target every two seconds. When the stored last-seen build is older than
 * the current build, an update sheet is composed over the menu.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowWidthSizeClass
import com.solmerix.mapgame.LocalWindowSizeClass
import com.solmerix.mapgame.MgBorderStatus
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.backgroundColor
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.ui.widgets.MGBorder
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.SettingsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * PLAY runs extra steps before navigating; every other button passes its navigation callback
 * straight through as onClick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenuScreen(onNavigateToPlay: () -> Unit,
               onNavigateToLeaderboard: () -> Unit,
               onNavigateToSettings: () -> Unit,
               onNavigateToStats: () -> Unit,
               onNavigateToTutorial: () -> Unit,
               onNavigateToAbout: () -> Unit,
               onNavigateToIap: () -> Unit,
               onNavigateToCountrydex: () -> Unit,
               viewModel: GameViewModel,
               settingsManagerRef: SettingsManager
) {

    val scope = rememberCoroutineScope()

    // Computed once through remember, so it does not follow later changes to lastSeenBuild; only
    // the sheet's dismiss callback turns it off. For example, lastSeenBuild 41 and a current build
    // of 42 gives true.
    val isNewBuild = remember { mutableStateOf(settingsManagerRef.lastSeenBuild < settingsManagerRef.getCurrentBuild.invoke()) }
    // With skipPartiallyExpanded, the sheet opens straight to full height and has no half-open
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Target of the glow in the image's own pixel coordinates; the animated offset below follows
    // it over 1500ms.
    val targetOffset = remember { mutableStateOf(Offset.Zero) }

    // Animate that target
    val offset by animateOffsetAsState(
        targetValue = targetOffset.value,
        animationSpec = tween(durationMillis = 1500, delayMillis = 0, easing = FastOutSlowInEasing),
        label = "offset"
    )

    // Track map dimensions
    val maxX = remember { mutableFloatStateOf(0f) }
    // Both stay 0 until onSizeChanged reports the image size, and while they are 0 every random
    // target is Offset.Zero.
    val maxY = remember { mutableFloatStateOf(0f) }

    val scrollState = rememberScrollState()
    val dimensions = adaptiveDimensions()

    val wsc = LocalWindowSizeClass.current
    // For example, a 600dp-tall screen with compact width gives a 0.3/0.7 split and a 40dp glow.
    val isShortScreen = LocalConfiguration.current.screenHeightDp < 650

    // On compact widths the map border fills the whole space; on wider windows it takes 85% of the
    // width.
    val borderModifier =
        if (wsc.windowWidthSizeClass == WindowWidthSizeClass.COMPACT) {
            Modifier.fillMaxSize()
        }
        else {
            Modifier.fillMaxWidth(0.85f)
        }

    // The Pair keys are matched by equality, so any non-compact width falls to the else branch
    // whatever its height, e.g. MEDIUM on a short screen gives 0.5/0.5.
    val (topWeight, bottomWeight) = when (wsc.windowWidthSizeClass to isShortScreen) {
        WindowWidthSizeClass.COMPACT to true -> 0.3f to 0.7f
        WindowWidthSizeClass.COMPACT to false -> 0.4f to 0.6f
        else -> 0.5f to 0.5f
    }

    val gradientRadius = when (wsc.windowWidthSizeClass to isShortScreen) {
        WindowWidthSizeClass.COMPACT to true -> 40.dp
        WindowWidthSizeClass.COMPACT to false -> 75.dp
        else -> 100.dp
    }

    // Keyed on Unit, the effect starts once per entry into composition and is cancelled when the
    // menu leaves, which is the only way the endless loop ends.
    LaunchedEffect(Unit) {
        // Launched in a separate coroutine so the glow loop starts at once instead of waiting for
        // resetGame to finish.
        scope.launch {
            viewModel.resetGame()
        }
        while (true) {
            // Pick a random target within the Image bounds
            val randomX = Random.nextFloat() * maxX.floatValue
            // Scales [0,1) by the current size, e.g. width 1000 and nextFloat 0.25 gives x = 250.
            val randomY = Random.nextFloat() * maxY.floatValue
            // The 2000ms wait outlasts the 1500ms tween, so the glow rests for about 500ms before
            // moving again.
            targetOffset.value = Offset(randomX, randomY)
            // Wait until the glow arrives (roughly) before picking a new place
            delay(2000)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // INTERACTIVE WORLD MAP

        Column(
            modifier = Modifier.weight(topWeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {

            MGBorder(
                MgBorderStatus.NONE,
                borderModifier
            ) {

                Image(
                    painter = painterResource(id = R.drawable.world_menu),
                    contentDescription = "",
                    modifier = Modifier
                        .onSizeChanged { size ->
                            maxX.floatValue = size.width.toFloat()
                            // Pixel sizes, the same units drawWithContent uses, so the random
                            // offset always lands within the image.
                            maxY.floatValue = size.height.toFloat()
                        }
                        .drawWithContent {
                            // The image is drawn first so the gradient rectangle paints on top of
                            // it.
                            drawContent()
                            // The gradient is clear at the centre and reaches backgroundColor at
                            // the radius; with the default clamp tiling, everything beyond the
                            // radius stays backgroundColor, leaving only a circle of map visible.
                            drawRect(
                                brush = Brush.radialGradient(
                                    colors = listOf(Color.Transparent, backgroundColor),
                                    center = offset, // Inject our animated state here
                                    radius = gradientRadius.toPx()
                                )
                            )
                        }
                )
            }

        }

        // BUTTONS

        Column(
            modifier = Modifier
                .weight(bottomWeight)
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(dimensions.buttonSpacing),
            horizontalAlignment = Alignment.CenterHorizontally
        ){

            // spacedBy only inserts gaps between children, so this Spacer adds the same gap above
            // the first button.
            Spacer(modifier = Modifier.height(dimensions.buttonSpacing))

            GameButton(
                modifier = Modifier.fillMaxWidth(0.7f),
                text = "PLAY",
            ){
                // PLAY gives light haptic feedback before acting.
                viewModel.hapticsManager.playLight()
                // unsetGameMode is launched and not awaited, so navigation happens right away and
                // does not wait for it to finish.
                scope.launch { viewModel.unsetGameMode() }
                onNavigateToPlay()
            }

            OutlinedGameButton(
                modifier = Modifier.fillMaxWidth(0.7f),
                text = "LEADERBOARD",
                icon = painterResource(id = R.drawable.trophy),
                filled = true,
                onClick = onNavigateToLeaderboard
            )

            OutlinedGameButton(
                modifier = Modifier.fillMaxWidth(0.7f),
                text = "STATS",
                icon = painterResource(id = R.drawable.graph),
                filled = true,
                onClick = onNavigateToStats
            )

            OutlinedGameButton(
                modifier = Modifier.fillMaxWidth(0.7f),
                text = "COUNTRYDEX",
                icon = painterResource(id = R.drawable.book),
                filled = true,
                onClick = onNavigateToCountrydex
            )

            OutlinedGameButton(
                modifier = Modifier.fillMaxWidth(0.7f),
                text = "SETTINGS",
                icon = painterResource(id = R.drawable.settings),
                filled = true,
                onClick = onNavigateToSettings
            )

            OutlinedGameButton(
                modifier = Modifier.fillMaxWidth(0.7f),
                text = "REMOVE ADS",
                icon = painterResource(id = R.drawable.magic),
                filled = true,
                onClick = onNavigateToIap
            )

            Row(
                modifier = Modifier.fillMaxWidth(0.7f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ){

                OutlinedGameButton(
                    modifier = Modifier.weight(1F),
                    text = "TUTORIAL",
                    onClick = onNavigateToTutorial
                )

                // Two-thirds of the usual spacing between the paired buttons, e.g. 12dp becomes
                // 8dp.
                Spacer(modifier = Modifier.width(dimensions.buttonSpacing * 2 / 3))

                OutlinedGameButton(
                    modifier = Modifier.weight(1F),
                    text = "ABOUT",
                    onClick = onNavigateToAbout
                )
            }

        }
    }

    // A build newer than the last one seen shows the update notes; only "Got it!" records it as seen.
    if (isNewBuild.value) {
        // Clearing isNewBuild on dismiss removes the sheet from composition until the menu is
        // composed again.
        UpdateSheet(
            onDismissRequest = { isNewBuild.value = false },
            settingsManagerRef = settingsManagerRef,
            sheetState = sheetState
        )
    }
}
