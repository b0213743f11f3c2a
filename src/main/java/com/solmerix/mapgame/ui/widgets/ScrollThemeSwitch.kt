/*
 * Draws a two-position theme switch: a rounded track holds a gray thumb that slides between a left
 * OFF anchor and a right ON anchor, with the off and on icons laid over it in two equal cells. One
 * SwipeableState is shared by the drag gesture, the thumb offset, the icon highlight and every tap
 * handler. A drag reports the new value through confirmStateChange, while a tap animates the state
 * and then calls onCheckedChanged itself.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.ExperimentalWearMaterialApi
import androidx.wear.compose.material.FractionalThreshold
import androidx.wear.compose.material.SwipeableState
import androidx.wear.compose.material.rememberSwipeableState
import androidx.wear.compose.material.swipeable
import com.solmerix.mapgame.utils.SwitchState
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The switch keeps its own position and always starts OFF, because no initial checked value is
 * passed in; callers only learn of changes through onCheckedChanged.
 */
@OptIn(ExperimentalWearMaterialApi::class)
@Composable
fun ScrollThemeSwitch(
    height: Dp,
    width: Dp,
    padding: Dp,
    @DrawableRes onIcon: Int,
    @DrawableRes offIcon: Int,
    onCheckedChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {

    // confirmStateChange always returns true, so every proposed change is accepted, and the
    // callback receives true only for ON. The state is remembered, so it survives recomposition.
    val swipeableState : SwipeableState<SwitchState> = rememberSwipeableState(
        initialValue = SwitchState.OFF,
        confirmStateChange = {
            onCheckedChanged.invoke(it == SwitchState.ON)
            true
        }
    )

    // Density turns the Dp width into pixels, because swipeable anchors and the thumb offset are
    // in pixels. For example, 100.dp at density 2 puts the ON anchor at 100f.
    val density = LocalDensity.current
    // Thumb rests at the left edge when OFF and at the right half when ON
    val anchors = mapOf(
        0f to SwitchState.OFF,
        with(density) { (width - (width / 2)).toPx() } to SwitchState.ON
    )
    // The scope is tied to this composition, so a running animateTo is cancelled when the switch
    // leaves the screen.
    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier = modifier
            .height(height)
            .width(width)
            .clip(RoundedCornerShape(16.dp))
            .border(
                width = 1.dp,
                color = Color.DarkGray,
                shape = RoundedCornerShape(16.dp)
            )
            // The whole track takes the drag, because the Row of cells drawn over the thumb
            // receives the pointer first. A drag past 30% of the gap settles on the other anchor.
            .swipeable(
                state = swipeableState,
                anchors = anchors,
                orientation = Orientation.Horizontal,
                thresholds = { _, _ -> FractionalThreshold(0.3f) }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The thumb is half the track wide, so it covers one icon cell at either anchor. It comes
        // before the Row, so the icons draw on top of it.
        Box(
            modifier = Modifier
                .offset {
                    // The offset is read inside the offset lambda, so the thumb follows the drag
                    // during layout without recomposing. A swipe offset of 37.6f places it at x
                    // 38.
                    IntOffset(
                        swipeableState.offset.value.roundToInt(), 0
                    )
                }
                .width(width / 2)
                .fillMaxHeight()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Gray)
                .clickable {
                    // animateTo suspends until the thumb settles, so it needs a coroutine, and the
                    // callback runs only after the animation ends.
                    coroutineScope.launch {
                        // A tap on the thumb flips whichever value is currently settled.
                        if (swipeableState.currentValue == SwitchState.OFF) {
                            swipeableState.animateTo(SwitchState.ON)
                            onCheckedChanged.invoke(true)
                        } else {
                            swipeableState.animateTo(SwitchState.OFF)
                            onCheckedChanged.invoke(false)
                        }
                    }
                }
        )

        // The two cells have weight 1 each, so each is half the track wide and lines up with the
        // thumb at one anchor.
        Row(
            modifier = Modifier
                .fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // The left cell holds the off icon, and tapping it moves the switch to OFF.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable {
                        // The guard skips the animation and the callback when the switch is
                        // already OFF. currentValue is the last settled value, so during a drag it
                        // still holds the starting position.
                        if (swipeableState.currentValue != SwitchState.OFF) coroutineScope.launch {
                            swipeableState.animateTo(SwitchState.OFF)
                            onCheckedChanged.invoke(false)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The icon is a square of the track height, shrunk by the padding on each side.
                // For example, height 40.dp with padding 6.dp leaves 28.dp. The selected icon is
                // fully opaque and the other is drawn at half alpha.
                Box(
                    modifier = Modifier
                        .size(height)
                        .padding(padding)
                        .clip(CircleShape)
                        .alpha(if (swipeableState.currentValue == SwitchState.OFF) 1f else 0.5f)
                        .paint(
                            painter = painterResource(offIcon),
                            contentScale = ContentScale.FillBounds
                        )
                )
            }

            // The right cell mirrors the left one for ON.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable {
                        // The guard mirrors the OFF cell, so a tap on an already-ON switch does
                        // nothing.
                        if (swipeableState.currentValue != SwitchState.ON) coroutineScope.launch {
                            swipeableState.animateTo(SwitchState.ON)
                            onCheckedChanged.invoke(true)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The on icon is at full alpha only while the settled value is ON.
                Box(
                    modifier = Modifier
                        .size(height)
                        .padding(padding)
                        .clip(CircleShape)
                        .alpha(if (swipeableState.currentValue == SwitchState.ON) 1f else 0.5f)
                        .paint(
                            painter = painterResource(onIcon),
                            contentScale = ContentScale.FillBounds
                        )
                )
            }
        }
    }
}
