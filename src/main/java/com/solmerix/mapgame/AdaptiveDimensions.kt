/*
 * Holds one set of spacing, font-size and size values chosen per window; every field must be
 * passed, as none has a default.
 */
package com.solmerix.mapgame

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

data class AdaptiveDimensions(
    val baseSpacing: Dp,
    val buttonSpacing: Dp,
    val hintPadding: Dp,
    val hintFontSize: TextUnit,
    val tabFontSize: TextUnit,
    val resultsHeaderFontSize: TextUnit,
    val rankedMessagesFontSize: TextUnit,
    val gameIconSize: Dp,
    val lbCellWidth: Dp,
    val themeSwitchHeight: Dp,
    val themeSwitchWidth: Dp
)
