/*
 * Draws a two-option toggle between the CLASSIC and TWISTED leaderboards, with a gray knob half
 * the switch's width that slides between the two halves. One swipeable state holds the knob
 * position. Dragging, tapping the knob and tapping either label all move it, and each path reports
 * the choice through onCheckedChanged, where true means TWISTED. The checked flag only picks the
 * starting side.
 */
package com.solmerix.mapgame.ui.widgets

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.FractionalThreshold
import androidx.wear.compose.material.rememberSwipeableState
import androidx.wear.compose.material.swipeable
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.utils.SwitchState
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun LeaderboardTypeSwitch(
    height: Dp,
    width: Dp,
    checked: Boolean = false,
    onCheckedChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val adaptiveDimens = adaptiveDimensions()

    // Note the inversion: checked true starts the knob at the OFF anchor, which sits under
    // TWISTED. The value is read as the initial value when the swipeable state is first created;
    // after that the knob position comes from the state itself.
    val switchState = if (checked) SwitchState.OFF else SwitchState.ON
    // When a drag settles on a new state, this reports true exactly when that state is OFF, and
    // returning true accepts every change.
    val state = rememberSwipeableState(
        initialValue = switchState,
        confirmStateChange = {
            onCheckedChanged(it == SwitchState.OFF)
            true
        }
    )

    // Knob travel is half the width. For example, a width of 120.dp at density 2 gives 60.dp, or
    // 120f px, as the OFF anchor.
    val sizePx = with(LocalDensity.current) { (width - width / 2f).toPx() }
    // Knob rests at the left edge for ON and at the half-width point for OFF
    val anchors = mapOf(0f to SwitchState.ON, sizePx to SwitchState.OFF)
    // animateTo suspends, so the click handlers launch it in this scope, which lives as long as
    // this composable.
    val coroutineScope = rememberCoroutineScope()
    // Box of the switch
    Box(
        modifier = modifier
            .height(height)
            .width(width)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Color.DarkGray, RoundedCornerShape(16.dp))
            // The whole switch takes the drag, because the label row drawn over the knob receives
            // the pointer first. A drag released past 30% of the travel settles on the other
            // anchor; e.g. 100.dp travel needs 30.dp.
            .swipeable(
                state = state,
                anchors = anchors,
                orientation = Orientation.Horizontal,
                thresholds = { _, _ -> FractionalThreshold(0.3f) }
            )
    ) {
        // The offset lambda reads the swipe offset during layout, so the knob follows a drag
        // without recomposing. Its width of half the switch matches the travel, so at OFF it
        // exactly covers the right half.
        Box(
            modifier = Modifier
                .offset { IntOffset(state.offset.value.roundToInt(), 0) }
                .width(width / 2f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Gray)
                .clickable {
                    // Tapping the knob sends it to the opposite anchor and reports the new value
                    // only after the animation finishes.
                    coroutineScope.launch {
                        if (state.currentValue == SwitchState.ON) {
                            state.animateTo(SwitchState.OFF)
                            onCheckedChanged(true)
                        } else {
                            state.animateTo(SwitchState.ON)
                            onCheckedChanged(false)
                        }
                    }
                }
        )
        // Both labels take equal weight, so each covers one half of the switch and lines up with
        // one knob position.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable {
                        // The knob moves only when it is not already ON, so tapping the active
                        // label does nothing and reports nothing.
                        if (state.currentValue != SwitchState.ON) {
                            coroutineScope.launch {
                                state.animateTo(SwitchState.ON)
                                onCheckedChanged(false)
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The active label is fully opaque and the other is dimmed to half opacity,
                // following the settled state rather than the drag.
                Text(
                    text = "CLASSIC",
                    modifier = Modifier
                        .alpha(if (state.currentValue == SwitchState.ON) 1f else 0.5f),
                    fontSize = adaptiveDimens.tabFontSize,
                    fontFamily = tvcdFont
                )
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable {
                        // Mirrors the CLASSIC tap: moving to OFF reports true, and tapping while
                        // already OFF is ignored.
                        if (state.currentValue != SwitchState.OFF) {
                            coroutineScope.launch {
                                state.animateTo(SwitchState.OFF)
                                onCheckedChanged(true)
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "TWISTED",
                    modifier = Modifier
                        .alpha(if (state.currentValue == SwitchState.OFF) 1f else 0.5f),
                    fontSize = adaptiveDimens.tabFontSize,
                    fontFamily = tvcdFont
                )
            }
        }
    }
}
