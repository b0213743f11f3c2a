/*
 * Brand accent colours, with the same values as the dark scheme's primary and tertiary.
 */
package com.solmerix.mapgame.ui.theme

import androidx.compose.ui.graphics.Color

val MGOrange = Color(0xFFF69B54)
val MGGreen = Color(0xFF47E18D)
