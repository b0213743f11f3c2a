/*
 * Defines a fixed set of serializable game twists, each carrying display text, a point value, an
 * unlock rule with its numeric threshold, and a hex color converted to a Compose Color on demand.
 * The companion converts between twist sets and lowercase string lists, matching names
 * case-insensitively on the way back.
 */
package com.solmerix.mapgame.data

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Serializable

@Serializable
enum class Twist(
    val displayName: String,
    val description: String,
    val points: Int,
    val unlockCriteria: String,
    val unlockNumber: Int,
    val colorHex: String
) {
    FLIP(
        displayName = "Flip",
        description = "Randomly flips map",
        points = 15000,
        unlockCriteria = "Finish 5 ranked games with avg score over 95,000",
        unlockNumber = 5,
        colorHex = "#ff9900"
    ),
    BORDERLESS(
        displayName = "Borderless",
        description = "No borders between countries",
        points = 12500,
        unlockCriteria = "Win 5 daily games",
        unlockNumber = 5,
        colorHex = "#19aeff"
    ),
    GHOSTS(
        displayName = "Ghosts",
        description = "Countries randomly vanish and reappear",
        points = 10000,
        unlockCriteria = "Finish 10 ranked games with avg score over 90,000",
        unlockNumber = 10,
        colorHex = "#9ade00"
    ),
    EPHEMERAL(
        displayName = "Ephemeral",
        description = "Only latest hint visible",
        points = 7500,
        unlockCriteria = "Win 7 games using 3 hints or fewer",
        unlockNumber = 7,
        colorHex = "#ff4141"
    ),
    NAMELESS(
        displayName = "Nameless",
        description = "No country labels",
        points = 5000,
        unlockCriteria = "Play 10 ranked games",
        unlockNumber = 10,
        colorHex = "#d76cff"
    );

    /**
     * Parsed again on every access; Android's parseColor accepts forms like "#RRGGBB" and throws
     * IllegalArgumentException for malformed strings.
     */
    val color: Color
        get() = Color(android.graphics.Color.parseColor(colorHex))

    companion object {
        fun fromStringList(strings: List<String>): List<Twist> {
            // Unknown strings are dropped rather than failing, so ["flip", "Nope", "FLIP"] yields
            // [FLIP, FLIP]; duplicates survive.
            return strings.mapNotNull { string ->
                values().find { it.name.equals(string, ignoreCase = true) }
            }
        }

        fun toStringList(twists: Set<Twist>): List<String> {
            // The lowercase names round-trip through fromStringList because its lookup ignores
            // case.
            return twists.map { it.name.lowercase() }
        }
    }
}
