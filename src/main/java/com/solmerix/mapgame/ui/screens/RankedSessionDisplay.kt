/*
 * Holds one ranked session's values for display, mostly as preformatted strings, plus its set of
 * twists.
 */
package com.solmerix.mapgame.ui.screens

import com.solmerix.mapgame.data.Twist

data class RankedSessionDisplay(
    val date: String,
    val wins: String,
    val avgScore: Int,
    val avgHints: String,
    val avgTime: String,
    val countries: String,
    val twists: Set<Twist>
)
