/*
 * Draws a game-styled outlined button with an uppercase label and an optional start-aligned icon
 * that can pulse and glow. Padding, label size and icon height come from the window width class
 * and the screen height. The shouldGlow flag turns on a shared pulse state, and the two animated
 * values it drives are passed down to GlowingIcon, which draws the icon.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.window.core.layout.WindowWidthSizeClass
import com.solmerix.mapgame.LocalWindowSizeClass
import com.solmerix.mapgame.ui.theme.tvcdFont

@Composable
fun OutlinedGameButton(
    modifier: Modifier = Modifier,
    text: String,
    enabled: Boolean = true,
    fillMaxWidth: Boolean = false,
    icon: Painter? = null,
    iconTint: Color = Color.White,
    filled: Boolean = false,
    shouldGlow: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Only the effect below sets this flag, and it only ever sets it to true. While it is false,
    // the animations below rest at scale 1 and alpha 0.
    var isGlowing by remember { mutableStateOf(false) }

    // Once the target changes, infiniteRepeatable keeps the value swinging between 1.0 and 1.1.
    // Each leg takes 1200 ms, so a full pulse lasts 2.4 s.
    val scale by animateFloatAsState(
        targetValue = if (isGlowing) 1.1f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )
    // This uses the same timing as the scale animation, so the glow's alpha rises from 0 to 0.7 in
    // step with the growth.
    val glowAlpha by animateFloatAsState(
        targetValue = if (isGlowing) 0.7f else 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow"
    )
    // The effect restarts whenever shouldGlow changes. A change back to false does nothing here.
    LaunchedEffect(shouldGlow) {
        if (shouldGlow) {
            isGlowing = true
        }
    }

    val windowSizeClass = LocalWindowSizeClass.current
    val config = LocalConfiguration.current
    // The limit is strict, so a screen exactly 650 dp tall counts as tall.
    val isShort = config.screenHeightDp < 650

    // Short screens only get their own sizes on compact widths; other short layouts use the fallback
    val dimensions = when {
        windowSizeClass.windowWidthSizeClass == WindowWidthSizeClass.COMPACT && isShort ->
            OutlinedButtonDimensions(16.dp, 10.sp, 12.dp, 8.dp)

        windowSizeClass.windowWidthSizeClass == WindowWidthSizeClass.COMPACT && !isShort ->
            OutlinedButtonDimensions(16.dp, 14.sp, 18.dp, 12.dp)

        // A MEDIUM-width window 600 dp tall matches no branch, so it takes the fallback with a 14
        // sp label instead of 18 sp.
        windowSizeClass.windowWidthSizeClass == WindowWidthSizeClass.MEDIUM && !isShort ->
            OutlinedButtonDimensions(24.dp, 18.sp, 24.dp, 16.dp)

        windowSizeClass.windowWidthSizeClass == WindowWidthSizeClass.EXPANDED && !isShort ->
            OutlinedButtonDimensions(32.dp, 22.sp, 28.dp, 20.dp)

        else ->
            OutlinedButtonDimensions(16.dp, 14.sp, 12.dp, 8.dp)
    }

    // Start and end get the same horizontal value, and top and bottom the same vertical value.
    val contentPadding = PaddingValues(
        start = dimensions.hPadding,
        top = dimensions.vPadding,
        end = dimensions.hPadding,
        bottom = dimensions.vPadding
    )
    // A null onClick leaves the button enabled and clickable, but a tap does nothing.
    OutlinedButton(
        onClick = { onClick?.invoke() },
        modifier = modifier.then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier),
        enabled = enabled,
        // A filled button keeps its outline and gets the scheme's secondary colour behind it.
        colors = if (filled) ButtonDefaults.outlinedButtonColors(containerColor = MaterialTheme.colorScheme.secondary) else ButtonDefaults.outlinedButtonColors(),
        contentPadding = contentPadding
    ) {
        // The Box must fill the width too. Otherwise it would wrap its content, and the icon and
        // label would not sit at the start and centre of the full button.
        Box(
            modifier = if (fillMaxWidth) {
                Modifier.fillMaxWidth()
            } else {
                Modifier
            }
        ) {
            // The icon sits in its own start-aligned Box. The label is centred over the whole
            // width on top of it, rather than laid out next to it.
            if (icon != null) {
                Box(
                    modifier = Modifier.align(Alignment.CenterStart),
                    contentAlignment = Alignment.CenterStart
                ) {
                    GlowingIcon(
                        shouldGlow,
                        icon,
                        dimensions,
                        iconTint,
                        glowAlpha,
                        scale
                    )
                }
            }
            // The start padding keeps the centred label clear of the start-aligned icon. An 18 dp
            // icon reserves 26 dp. The text is always white, because iconTint tints only the icon.
            AutosizeTextForButton(
                text = text.uppercase(),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(start = if (icon != null) dimensions.iconHeight + 8.dp else 0.dp),
                color = Color.White,
                fontFamily = tvcdFont,
                fontSize = dimensions.fontSize,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Draws the icon, with an optional glow copy behind it. When shouldGlow is false, the passed scale
 * and glowAlpha are ignored and the icon stays at its normal size.
 */
@Composable
private fun GlowingIcon(
    shouldGlow: Boolean,
    painter: Painter,
    dimensions: OutlinedButtonDimensions,
    color: Color,
    glowAlpha: Float,
    scale: Float
) {
    Box {
        // Children of a Box are drawn in order, so this copy lies beneath the main icon. It has
        // the same height and scale, a 16 dp shadow and a fixed tint whose alpha follows
        // glowAlpha.
        if (shouldGlow) {
            Icon(
                painter = painter,
                contentDescription = null,
                modifier = Modifier
                    .height(dimensions.iconHeight)
                    .scale(scale)
                    .shadow(16.dp),
                tint = Color(0xFFFFC86D).copy(alpha = glowAlpha)
            )
        }
        // This visible icon uses the caller's tint. It scales together with the glow copy so that
        // both stay aligned.
        Icon(
            painter = painter,
            contentDescription = "icon",
            modifier = Modifier
                .height(dimensions.iconHeight)
                .scale(if (shouldGlow) scale else 1f),
            tint = color,
        )
    }
}
