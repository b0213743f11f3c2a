/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme and the app typography. On a
 * running device it also paints the status bar with the scheme's primary colour. The
 * statusBarLightIcons flag is inverted into isAppearanceLightStatusBars, so the default of true
 * keeps the status bar icons light.
 */
package com.solmerix.mapgame.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val darkColorScheme = darkColorScheme(
    primary = Color(0xFFF69B54),
    onPrimary = Color(0xFFF1F1F1),
    secondary = Color(0xFF2D2D38),
    onSecondary = Color.White,
    tertiary = Color(0xFF47E18D),
    onTertiary = Color.White,
    background = Color(0xFF1F1B26),
    onBackground = Color(0xFFF1F1F1),
    surface = Color(0xFF1F1B26),
    onSurface = Color(0xFFF1F1F1),
    error = Color(0xFFE57373),
)

@Composable
fun MapGameTheme(
    statusBarLightIcons: Boolean = true,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // In edit mode (tool previews) the window code is skipped, so only a running screen's window
    // is touched.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the window follows the latest flag
        // value.
        SideEffect {
            // The view's context must be an Activity, or this cast throws ClassCastException.
            val window = (view.context as Activity).window
            window.statusBarColor = darkColorScheme.primary.toArgb()
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars =
                !statusBarLightIcons
        }
    }

    MaterialTheme(
        colorScheme = darkColorScheme,
        typography = Typography,
        content = content
    )
}
