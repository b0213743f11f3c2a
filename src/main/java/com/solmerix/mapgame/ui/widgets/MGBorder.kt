/*
 * Wraps a composable child in five nested colored rings whose colors can animate. One infinite
 * transition drives five color tweens, each bouncing between two neighbouring entries of mgColors.
 * The ring tweens begin at staggered offsets so the colors appear to ripple across the rings. The
 * tweens run for every status; the status is checked afterwards and decides which colors the rings
 * actually use: the animated ones, redColor for all of them, or the fixed palette.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp

import com.solmerix.mapgame.MgBorderStatus
import com.solmerix.mapgame.mgColors

/**
 * Index 0 of the palette; ERROR paints every ring with it. mgColors needs at least five entries
 * for the indexes used below.
 */
val redColor = mgColors[0]

@Composable
fun MGBorder(status: MgBorderStatus, modifier: Modifier = Modifier, child:@Composable() () -> Unit) {
    val infiniteTransition = rememberInfiniteTransition(label = "mgAnimation")
    // The outermost ring has no start offset, so it begins at once. The others start 1000, 1500,
    // 2000 and 2500 ms later, and the last ring tweens back to mgColors[0] to close the cycle.
    var colorWave0 = infiniteTransition.animateColor(
        initialValue = mgColors[0],
        targetValue = mgColors[1],
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 750
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "color0"
    ).value
    var colorWave1 = infiniteTransition.animateColor(
        initialValue = mgColors[1],
        targetValue = mgColors[2],
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 750
            ),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(1000)
        ),
        label = "color1"
    ).value
    var colorWave2 = infiniteTransition.animateColor(
        initialValue = mgColors[2],
        targetValue = mgColors[3],
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 750
            ),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(1500)
        ),
        label = "color2"
    ).value
    var colorWave3 = infiniteTransition.animateColor(
        initialValue = mgColors[3],
        targetValue = mgColors[4],
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 750
            ),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(2000)
        ),
        label = "color3"
    ).value
    var colorWave4 = infiniteTransition.animateColor(
        initialValue = mgColors[4],
        targetValue = mgColors[0],
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 750
            ),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(2500)
        ),
        label = "color4"
    ).value
    // Only the success state keeps the animated colors; otherwise the borders are static
    if(status == MgBorderStatus.ERROR) {
        // Overwriting works because each var holds a Color read through .value. That read still
        // happens every frame, so this composable recomposes during the animation even when the
        // result is discarded.
        colorWave0 = redColor
        colorWave1 = redColor
        colorWave2 = redColor
        colorWave3 = redColor
        colorWave4 = redColor
    }
    else if(status != MgBorderStatus.SUCCESS) {
        colorWave0 = mgColors[0]
        colorWave1 = mgColors[1]
        colorWave2 = mgColors[2]
        colorWave3 = mgColors[3]
        colorWave4 = mgColors[4]
    }
    // Each border is followed by 4dp of padding, which insets the next ring. The outer edge
    // through the last 2dp ring is 16dp deep, and clipToBounds keeps the child inside the
    // innermost box.
    Box(
        modifier = modifier.border(4.dp, colorWave0)
            .padding(4.dp)
            .border(4.dp, colorWave1)
            .padding(4.dp)
            .border(4.dp, colorWave2)
            .padding(4.dp)
            .border(4.dp, colorWave3)
            .padding(4.dp)
            .border(2.dp, colorWave4)
            .clipToBounds(),
        contentAlignment = Alignment.Center
    ) {
        child()
    }
}
