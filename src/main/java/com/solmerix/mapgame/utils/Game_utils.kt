/*
 * Helpers for the game's results screens, mode icons and date keys, with no state of their own.
 * Times become point deductions and hint counts become bonuses. Scores are sorted into categories
 * that key the imported message maps, and getRandomMessage draws one line from the chosen list.
 * Resource lookups turn names into drawable ids and fall back to a fixed drawable when
 * getIdentifier returns 0.
 */
package com.solmerix.mapgame.utils

import android.content.Context
import com.solmerix.mapgame.R
import com.solmerix.mapgame.countryNameShortcuts
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.finalRankedMessages
import com.solmerix.mapgame.optimalTime
import com.solmerix.mapgame.quickPenaltyMultiplier
import com.solmerix.mapgame.rankedMessages
import com.solmerix.mapgame.rankedScrollButtonLabels
import com.solmerix.mapgame.rankedScrollScreenHeaders
import com.solmerix.mapgame.superQuickThreshold
import com.solmerix.mapgame.unusedHintPoints
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Uses the system default time zone, so the string changes at local midnight; getYesterday uses
 * the same pattern, so the two results can be compared as plain strings.
 */
fun getToday(): String {
    val today = LocalDate.now()
    val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    return today.format(fmt)
}

fun getYesterday(): String {
    val yesterday = LocalDate.now().minusDays(1)
    val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    return yesterday.format(fmt)
}

/**
 * The milliseconds are turned into seconds rounded to two decimals, then each second away from
 * optimalTime costs 200 points. The branches are tested in order: below superQuickThreshold,
 * quickPenaltyMultiplier times the squared gap is added; otherwise, below optimalTime, 50 more per
 * second is added, making 250 per second in all. A time equal to optimalTime costs 0.
 */
fun calculateTimeDeduction(ms: Int): Int {
    val secsToFindCountry = (ms.toDouble() / 1000).roundToTwoDecimals()
    val stepSize = 200.0
    val stepPunch = 50.0
    val stepDistance = Math.abs(secsToFindCountry - optimalTime)

    return when {
        secsToFindCountry < superQuickThreshold -> (quickPenaltyMultiplier * Math.pow(optimalTime - secsToFindCountry, 2.0) + stepDistance * stepSize).roundToInt()
        secsToFindCountry < optimalTime -> (stepDistance * stepSize + stepPunch * stepDistance).roundToInt()
        else -> (stepDistance * stepSize).roundToInt()
    }
}

/**
 * The comparisons are strict, so 3 hints already drops to "Great job!" and 9 or more gives
 * "Phew!"; a loss ignores the hint count.
 */
fun getResultsHeader(didWin: Boolean, hintsUsed: Int): String {
    return when {
        !didWin -> "Better luck next time!"
        hintsUsed < 3 -> "Spectacular!"
        hintsUsed < 5 -> "Great job!"
        hintsUsed < 7 -> "Good job!"
        hintsUsed < 9 -> "Not bad!"
        else -> "Phew!"
    }
}

fun buildTimeString(didWin: Boolean, minutes: Int, seconds: Int, hintsUsed: Int): String {
    // Only the leftover seconds are printed, so callers pass minutes separately; e.g. minutes 1
    // and seconds 61 give " in 1 minute and 1 second".
    val remainingSeconds = seconds % 60
    return when {
        didWin -> buildString {
            append(when {
                minutes == 1 && remainingSeconds == 1 -> " in $minutes minute and $remainingSeconds second"
                minutes == 1 && remainingSeconds != 0 -> " in $minutes minute and $remainingSeconds seconds"
                minutes == 1 -> " in $minutes minute"
                minutes > 0 && remainingSeconds == 1 -> " in $minutes minutes and $remainingSeconds second"
                minutes > 0 && remainingSeconds != 0 -> " in $minutes minutes and $remainingSeconds seconds"
                minutes > 0 -> " in $minutes minutes"
                remainingSeconds == 1 -> " in $remainingSeconds second"
                else -> " in $remainingSeconds seconds"
            })
            append(", using $hintsUsed hints! You get:")
        }
        else -> ". You get:"
    }
}

fun getRankedScrollButtonLabel(score: Int): String {
    // The cut-offs are strict, so exactly 90000 counts as "great" and 60000 as "average";
    // getRankedScrollScreenHeader and getFinalRankedResultsHeader use the same buckets.
    val category = when {
        score > 90000 -> "excellent"
        score > 80000 -> "great"
        score > 60000 -> "good"
        else -> "average"
    }

    return getRandomMessage(rankedScrollButtonLabels[category] ?: emptyList())
}

fun getRankedScrollScreenHeader(score: Int): String {
    val category = when {
        score > 90000 -> "excellent"
        score > 80000 -> "great"
        score > 60000 -> "good"
        else -> "average"
    }

    return getRandomMessage(rankedScrollScreenHeaders[category] ?: emptyList())
}

fun getFinalRankedResultsHeader(score: Int): String {
    val category = when {
        score > 90000 -> "excellent"
        score > 80000 -> "great"
        score > 60000 -> "good"
        else -> "average"
    }

    return getRandomMessage(finalRankedMessages[category] ?: emptyList())
}

fun getRankedGameMessage(score: Int): String {
    // This uses lower cut-offs than the other ranked helpers and has a fifth bucket,
    // needsImprovement, for 20000 or less.
    val category = when {
        score > 80000 -> "excellent"
        score > 60000 -> "great"
        score > 40000 -> "good"
        score > 20000 -> "average"
        else -> "needsImprovement"
    }

    return getRandomMessage(rankedMessages[category] ?: emptyList())
}

/**
 * randomOrNull gives null on an empty list, so a category missing from a map yields "" rather than
 * an exception.
 */
fun getRandomMessage(messages: List<String>): String = messages.randomOrNull() ?: ""

fun getDateNumberForCalendarIcon(): String {
    // Gives a two-digit day of the month, e.g. "07", which matches the calendar_ drawable names
    // built in getDrawableModeIcon.
    val formatter = SimpleDateFormat("dd", Locale.getDefault())
    val date = formatter.format(Date())
    return date
}

fun getDrawableModeIcon(context: Context, icon: String): Int {
    return when (icon) {
        "ranked_icon" -> R.drawable.ranked_icon
        "practice_icon" -> R.drawable.practice_icon
        else -> {
            val drawableName = "calendar_$icon"
            val resourceId = context.resources.getIdentifier(drawableName, "drawable", context.packageName)
            // getIdentifier returns 0 for an unknown name, so a day with no drawable falls back to
            // calendar_07.
            if (resourceId == 0) R.drawable.calendar_07 else resourceId
        }
    }
}

fun getPixelFlag(context: Context, flag: String): Int {
    // The flag name is lowercased without locale rules (a Turkish device would turn I into a dotless
    // i) before the lookup. A result of 0 means no such drawable.
    val resourceId = context.resources.getIdentifier(
        "${flag.lowercase(Locale.ROOT)}_pixel_flag",
        "drawable",
        context.packageName
    )
    return if (resourceId != 0) resourceId else R.drawable.gr_pixel_flag // default fallback
}

fun getDisplayCountryName(countryName: String): String {
    return countryNameShortcuts[countryName] ?: countryName
}

fun getTwistIconResource(twist: Twist, active: Boolean, locked: Boolean = false): Int {
    // active is checked before locked, so locked only changes the icon of an inactive twist.
    return when (twist) {
        Twist.FLIP -> when {
            active -> R.drawable.flip
            locked -> R.drawable.flip_locked
            else -> R.drawable.flip_inactive
        }
        Twist.BORDERLESS -> when {
            active -> R.drawable.borderless
            locked -> R.drawable.borderless_locked
            else -> R.drawable.borderless_inactive
        }
        Twist.GHOSTS -> when {
            active -> R.drawable.ghosts
            locked -> R.drawable.ghosts_locked
            else -> R.drawable.ghosts_inactive
        }
        Twist.EPHEMERAL -> when {
            active -> R.drawable.ephemeral
            locked -> R.drawable.ephemeral_locked
            else -> R.drawable.ephemeral_inactive
        }
        Twist.NAMELESS -> when {
            active -> R.drawable.nameless
            locked -> R.drawable.nameless_locked
            else -> R.drawable.nameless_inactive
        }
    }
}

/**
 * The total is in units of unusedHintPoints and has two terms: the sum from 10 down to hintsUsed,
 * plus 10 minus hintsUsed. E.g. 8 hints gives (10+9+8)+2 = 29 units. Above 10 hints the loop is
 * skipped and the second term is negative.
 */
fun calculateUnusedHintsScore(hintsUsed: Int): Int {
    var total = 0

    if (hintsUsed <= 10) {
        for (i in 10 downTo hintsUsed) {
            total += i * unusedHintPoints
        }
    }

    total += (10 - hintsUsed) * unusedHintPoints
    return total
}
