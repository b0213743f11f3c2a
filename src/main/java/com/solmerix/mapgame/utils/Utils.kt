/*
 * Provides general helpers: parsing colours from strings, formatting numbers and elapsed times,
 * finding the Activity behind a Context, and rounding doubles. Elapsed-time values are in
 * milliseconds and are split into minute, second and millisecond parts. The decimal variants keep
 * fractional seconds and print them with one digit, always with a US decimal point.
 */
package com.solmerix.mapgame.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.graphics.Color
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

fun Color.Companion.fromHex(c: String?): Color {
    // A null string gives black, but a malformed one still throws from parseColor.
    if (c == null) return Color(android.graphics.Color.parseColor("#000000"))
    return Color(android.graphics.Color.parseColor(c))
}

fun colorFromHTMLString(colorString: String): Color {
    // Special handling for named colors
    return when (colorString) {
        "orange" -> Color(android.graphics.Color.parseColor("#FFA500"))
        "turquoise" -> Color(android.graphics.Color.parseColor("#40E0D0"))
        "pink" -> Color(android.graphics.Color.parseColor("#FFC0CB"))
        "brown" -> Color(android.graphics.Color.parseColor("#A52A2A"))
        else -> {
            // Try to parse as a regular color string
            try {
                Color(android.graphics.Color.parseColor(colorString))
            } catch (e: Exception) {
                // Default to black if parsing fails
                Color(android.graphics.Color.parseColor("#000000"))
            }
        }
    }
}

// Get locale-formatted integer (e.g. 5000 becomes "5,000")
fun getLocaleInt(i: Int): String {
    val formatter = NumberFormat.getIntegerInstance(Locale.getDefault())
    return formatter.format(i)
}

// Convert time distance (milliseconds) to time units
fun getTimeValuesFromDistance(timeDistance: Long): Map<String, Long> {
    // E.g. 125678 ms gives 678 ms, 5 s and 2 min; whole hours drop out of minutes because of the
    // modulo.
    val milliseconds = timeDistance % 1000
    val seconds = (timeDistance % (60 * 1000)) / 1000
    val minutes = (timeDistance % (60 * 60 * 1000)) / (60 * 1000)

    return mapOf("milliseconds" to milliseconds, "seconds" to seconds, "minutes" to minutes)
}

// Get formatted time string from milliseconds
fun getTimeStringFromDistance(timeDistance: Long): String {
    val time = getTimeValuesFromDistance(timeDistance)
    val seconds = time["seconds"]
    val minutes = time["minutes"]

    return if (minutes != null && minutes > 0) {
        "${minutes}m ${seconds}s"
    } else {
        "${seconds}s"
    }
}

// These get the time values broken down into minutes and seconds but return the seconds as decimals
fun getTimeValuesFromDistanceWithDecimal(timeDistance: Long): Map<String, Double> {
    // There is no hour modulo here, so 3723000 ms gives 62 minutes and 3.0 seconds.
    val totalSeconds = timeDistance / 1000.0
    val seconds = totalSeconds % 60
    val minutes = (totalSeconds / 60).toLong()

    return mapOf("seconds" to seconds, "minutes" to minutes.toDouble())
}

fun getTimeStringFromDistanceWithDecimal(timeDistance: Long): String {
    val time = getTimeValuesFromDistanceWithDecimal(timeDistance)
    val seconds = time["seconds"]
    val minutes = time["minutes"]?.toLong()

    return if (minutes != null && minutes > 0) {
        // Locale.US keeps a '.' decimal point, e.g. 125678 ms gives "2m 5.7s".
        String.format(java.util.Locale.US, "%dm %.1fs", minutes, seconds)
    } else {
        if (seconds != null) String.format(java.util.Locale.US, "%.1fs", seconds) else "0.0s"
    }
}

fun Context.findActivity(): Activity? {
    if (this is Activity) return this
    // Unwraps nested ContextWrappers until an Activity is found, or returns null when a context is
    // neither.
    if (this is ContextWrapper) return baseContext.findActivity()
    return null
}

fun Double.roundToTwoDecimals(): Double {
    // E.g. 1.23456 becomes 123.456, rounds to 123, then 1.23.
    return (this * 100).roundToInt().toDouble() / 100
}
