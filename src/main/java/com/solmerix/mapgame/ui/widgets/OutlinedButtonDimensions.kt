package com.solmerix.mapgame.ui.widgets

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Sizes OutlinedGameButton picks for the current window: icon height, label size and the
 * horizontal and vertical content padding.
 */
data class OutlinedButtonDimensions(
    val iconHeight: Dp,
    val fontSize: TextUnit,
    val hPadding: Dp,
    val vPadding: Dp
)
