/*
 * Builds an AdaptiveDimensions set during composition from two inputs: the width size class read
 * from LocalWindowSizeClass, and whether the screen height in dp is under 650. The two are paired,
 * and the pair is matched against four explicit combinations, with a fallback set for every other
 * pair. Because it reads composition locals, callers that use the result recompose with new values
 * when those locals change.
 */
package com.solmerix.mapgame

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.window.core.layout.WindowWidthSizeClass

@Composable
fun adaptiveDimensions(): AdaptiveDimensions {
    val windowSizeClass = LocalWindowSizeClass.current
    val configuration = LocalConfiguration.current
    // Strict less-than: a screen 649dp tall counts as short, and one 650dp tall does not.
    val isCompactHeight = configuration.screenHeightDp < 650

    // Pick dimensions by window width class and whether the screen is short
    return when (windowSizeClass.windowWidthSizeClass to isCompactHeight) {
        // Only compact width has a short-height set; a MEDIUM or EXPANDED width on a short screen
        // falls through to the else set.
        WindowWidthSizeClass.COMPACT to true -> AdaptiveDimensions(
            baseSpacing = 4.dp,
            buttonSpacing = 6.dp,
            hintPadding = 2.dp,
            hintFontSize = 12.sp,
            tabFontSize = 10.sp,
            resultsHeaderFontSize = 16.sp,
            rankedMessagesFontSize = 12.sp,
            gameIconSize = 16.dp,
            lbCellWidth = 24.dp,
            themeSwitchHeight = 24.dp,
            themeSwitchWidth = 200.dp
        )
        // The else set is close to this one but differs in hint padding (8dp vs 4dp), hint font
        // (14sp vs 15sp) and tab font (15sp vs 12sp).
        WindowWidthSizeClass.COMPACT to false -> AdaptiveDimensions(
            baseSpacing = 8.dp,
            buttonSpacing = 12.dp,
            hintPadding = 4.dp,
            hintFontSize = 15.sp,
            tabFontSize = 12.sp,
            resultsHeaderFontSize = 20.sp,
            rankedMessagesFontSize = 16.sp,
            gameIconSize = 18.dp,
            lbCellWidth = 24.dp,
            themeSwitchHeight = 36.dp,
            themeSwitchWidth = 240.dp
        )
        // Matches only screens at least 650dp tall; a medium-width window 600dp tall pairs as
        // MEDIUM to true and gets 8dp base spacing from the else set, not 12dp.
        WindowWidthSizeClass.MEDIUM to false -> AdaptiveDimensions(
            baseSpacing = 12.dp,
            buttonSpacing = 18.dp,
            hintPadding = 10.dp,
            hintFontSize = 20.sp,
            tabFontSize = 18.sp,
            resultsHeaderFontSize = 28.sp,
            rankedMessagesFontSize = 20.sp,
            gameIconSize = 24.dp,
            lbCellWidth = 48.dp,
            themeSwitchHeight = 48.dp,
            themeSwitchWidth = 300.dp
        )
        WindowWidthSizeClass.EXPANDED to false -> AdaptiveDimensions(
            baseSpacing = 16.dp,
            buttonSpacing = 24.dp,
            hintPadding = 16.dp,
            hintFontSize = 24.sp,
            tabFontSize = 22.sp,
            resultsHeaderFontSize = 40.sp,
            rankedMessagesFontSize = 24.sp,
            gameIconSize = 28.dp,
            lbCellWidth = 72.dp,
            themeSwitchHeight = 64.dp,
            themeSwitchWidth = 340.dp
        )
        else -> AdaptiveDimensions(
            baseSpacing = 8.dp,
            buttonSpacing = 12.dp,
            hintPadding = 8.dp,
            hintFontSize = 14.sp,
            tabFontSize = 15.sp,
            resultsHeaderFontSize = 20.sp,
            rankedMessagesFontSize = 12.sp,
            gameIconSize = 18.dp,
            lbCellWidth = 24.dp,
            themeSwitchHeight = 36.dp,
            themeSwitchWidth = 240.dp
        )
    }
}
