/*
 * Draws a green rounded button with a darker edge drawn 14 pixels below it. While a press is held,
 * the face slides down 5dp, and onClick runs once the pointer is released. The requested size is
 * resolved through GameButtonSize.fromWindowSize, and its font size and paddings set the button's
 * dimensions around the label. The label is always uppercased and turns grey when enabled is
 * false, and in that state presses are ignored.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.theme.tvcdFont

@Composable
fun GameButton(
    modifier: Modifier = Modifier,
    text: String,
    enabled: Boolean = true,
    size: GameButtonSize = GameButtonSize.MEDIUM,
    onClick: () -> Unit
) {
    // Read at release time, so a recomposed caller's newest callback is the one that runs.
    val currentOnClick by rememberUpdatedState(onClick)
    // Set only by the tap handler below, and it drives the animated offset, which moves smoothly
    // between 0dp and 5dp rather than jumping.
    var isPressed by remember { mutableStateOf(false) }
    val pressOffset by animateDpAsState(targetValue = if (isPressed) 5.dp else 0.dp)
    // Reads the current window width class and screen height on each composition, so a change in
    // either can give the button different paddings and font size.
    val buttonSize = GameButtonSize.fromWindowSize(size)

    Box(
        modifier = modifier
            // Darker rounded rect drawn below the button as its raised edge
            .drawBehind {
                // The edge uses the box's own size shifted down 14 pixels, and because it is drawn
                // before offset it stays put while the pressed face moves 5dp toward it.
                drawContext.transform.translate(top = 14f)
                try {
                    drawRoundRect(
                        color = Color(0xFF106537),
                        cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx())
                    )
                } finally {
                    // Undoes the shift in finally so any drawing that follows in this scope is not
                    // left 14 pixels down, even if the draw call throws.
                    drawContext.transform.translate(top = -14f)
                }
            }
            .offset(y = pressOffset)
            .clip(RoundedCornerShape(12.dp))
            .background(MGGreen)
            .pointerInput(enabled) {
                // Keyed on enabled, so the gesture handler restarts with the new flag whenever it
                // changes, and while disabled a press neither animates nor clicks.
                detectTapGestures(
                    onPress = {
                        if (enabled) {
                            isPressed = true
                            val released = tryAwaitRelease()
                            isPressed = false
                            // Runs only once the pointer lifts, not when the press is cancelled.
                            if (released) currentOnClick()
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text.uppercase(),
            modifier = Modifier.padding(
                horizontal = buttonSize.horizontalPadding,
                vertical = buttonSize.verticalPadding
            ),
            color = if (enabled) Color.Black else Color.Gray,
            fontSize = buttonSize.fontSize,
            fontFamily = tvcdFont
        )
    }
}
