/*
 * Pairs a bounding rectangle with an id string and a country string.
 */
package com.solmerix.mapgame.ui.screens

import android.graphics.RectF

data class PathBox(
    val bBox: RectF,
    val id: String,
    val country: String)
