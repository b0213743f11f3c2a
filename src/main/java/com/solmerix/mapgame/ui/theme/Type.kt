/*
 * Builds font families from the bundled monasans variable font, each pinned to fixed variation
 * axes, plus a separate tvcd family. These feed the Typography that MapGameTheme installs. Only
 * five text styles are overridden here; every other style keeps the Material 3 default.
 */
package com.solmerix.mapgame.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.R

/**
 * Without variation settings, this family uses the font file's default instance.
 */
val default = FontFamily(Font(R.font.monasans))
/**
 * A weight axis of 600 gives semibold, and a width axis of 100 is the normal, unstretched width.
 */
val boldFont = FontFamily(
    Font(
        R.font.monasans,
        variationSettings = FontVariation.Settings(
            FontVariation.weight(600),
            FontVariation.width(100f)
        )
    )
)
val normalFont = FontFamily(
    Font(
        R.font.monasans,
        variationSettings = FontVariation.Settings(
            FontVariation.weight(400),
        )
    )
)

val tvcdFont = FontFamily(
    Font(R.font.tvcd, weight = FontWeight.Normal),
)


/**
 * titleSmall matches displaySmall at 28sp but uses the bold family. bodyLarge's 24sp line height
 * is 1.5 times its 16sp font size.
 */
val Typography = Typography(
    displayMedium = TextStyle(
        fontSize = 36.sp,
        fontFamily = boldFont
    ),
    displaySmall = TextStyle(
        fontSize = 28.sp,
        fontFamily = normalFont
    ),
    headlineSmall = TextStyle(
        fontSize = 20.sp,
        fontFamily = boldFont
    ),
    titleSmall = TextStyle(
        fontSize = 28.sp,
        fontFamily = boldFont
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = normalFont,
        letterSpacing = 0.5.sp,
        lineHeight = 24.sp
    )
)
