/*
 * Pairs an Android Path for one map region with fill, stroke colour and stroke width that can
 * change in place.
 */
package com.solmerix.mapgame.data

import android.graphics.Path
import androidx.compose.ui.graphics.Color

data class MapGamePath(
    val id: String,
    val country: String,
    val path: Path,
    var fill: Color,
    var stroke: Color,
    var strokeWidth: Float = 1f
)
