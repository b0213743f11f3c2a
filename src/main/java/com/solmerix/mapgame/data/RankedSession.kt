/*
 * Holds a serializable ranked session's games, final score, game counter and a date string.
 */
package com.solmerix.mapgame.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Unless a date is given, it is the current day formatted dd/MM/yyyy in the default locale.
 */
@Serializable
data class RankedSession(
    var games: MutableList<Game> = mutableListOf(),
    var finalScore: Int = 0,
    var date: String = SimpleDateFormat(
        "dd/MM/yyyy",
        Locale.getDefault()
    ).format(Date()),
    var gameNumber: Int = 1
)
