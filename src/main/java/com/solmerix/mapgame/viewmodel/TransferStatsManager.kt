/*
 * Exports the player's game statistics to a Firestore "statsData" document whose id is a random
 * three-part code, and imports them back by that code. Export first checks a cooldown timestamp
 * kept in shared preferences; inside the cooldown it hands back the last recorded code instead of
 * writing. Otherwise it draws codes until one has no existing document, flattens the stats into
 * plain maps, writes them with a server timestamp, and only then records the time and code. Import
 * checks the code's shape, fetches and parses the document, then passes the result to the stats
 * manager to merge, wrapping each failure in ImportException.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import com.google.firebase.Firebase
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestore
import com.solmerix.mapgame.codeColors
import com.solmerix.mapgame.codeGeoFeatures
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class TransferStatsManager(
    private val context: Context,
    private val statsManager: StatsManager,
    private val firestore: FirebaseFirestore
) {
    private val sharedPreferences = context.getSharedPreferences("transfer_stats", Context.MODE_PRIVATE)
    /**
     * The cooldown is 420000 ms, and export is allowed only when strictly more than that has
     * passed since the last recorded export.
     */
    private val exportCooldown = 7 * 60 * 1000L // 7 minutes in milliseconds
    private val codeRandom = SecureRandom().asKotlinRandom()

    /**
     * Returns the new code, the previously recorded code (possibly null) while the cooldown holds,
     * or null when the write throws.
     */
    suspend fun exportStatsToFirestore(): String? {
        if (!canExportStats()) {
            return getLastExportInfo()
        }

        val geoCode = generateUniqueGeoCode()
        val stats = statsManager.stats

        // Each game becomes a map of primitives and lists so Firestore can store it; hint types
        // and twists are stored by their name strings.
        val gamesArray = stats.games.map { game ->
            mapOf(
                "gameNumber" to game.gameNumber,
                "score" to game.score,
                "date" to game.date,
                "hintsUsed" to game.hintsUsed,
                "time" to game.time,
                "guesses" to game.guesses,
                "didWin" to game.didWin,
                "countryToGuess" to game.countryToGuess,
                "hints" to game.hints.map {
                    mapOf(
                        "type" to it.type.name,
                        "value" to it.value
                    )
                },
                "guessResults" to game.guessResults,
                "hadNegativeScore" to game.hadNegativeScore,
                "timeDeduction" to game.timeDeduction,
                "twists" to game.twists.map { it.name }
            )
        }

        val statsData = mapOf(
            "games" to gamesArray,
            "currentStreak" to stats.currentStreak,
            "longestStreak" to stats.longestStreak,
            "gamesPlayed" to stats.gamesPlayed,
            "totalScore" to stats.totalScore,
            "averageScore" to stats.averageScore,
            "gamesWon" to stats.gamesWon,
            "winPercentage" to stats.winPercentage,
            "averageHintsUsed" to stats.averageHintsUsed,
            "averageTime" to stats.averageTime,
            "lastGamePlayed" to stats.lastGamePlayed
        )

        try {
            val exportData = mapOf(
                "stats" to statsData,
                "createdAt" to FieldValue.serverTimestamp(),
                "device" to "Android"
            )

            firestore.collection("statsData")
                .document(geoCode)
                .set(exportData)
                .await()

            // The export is recorded only after the write completes, so a failed write does not
            // start the cooldown or replace the saved code.
            recordStatsExport(geoCode)
            return geoCode
        } catch (e: Exception) {
            // Any write failure is swallowed here; the caller sees null and the stored export
            // state stays as it was.
            return null
        }
    }

    suspend fun importStats(code: String) {
        withContext(Dispatchers.IO) {
            val db = Firebase.firestore

            try {
                // Validate the code format
                if (!isValidCode(code)) {
                    // The shape check runs before any network call, so a malformed code never
                    // reaches Firestore.
                    throw ImportException("Invalid code format")
                }

                val documentRef = db.collection("statsData").document(code)

                // Fetch the document
                val document = try {
                    documentRef.get().await()
                } catch (e: Exception) {
                    throw ImportException("Failed to fetch document", e)
                }

                if (!document.exists()) {
                    // A well-formed code with no matching document is reported separately from
                    // fetch errors.
                    throw ImportException("Document not found")
                }

                // Parse the document
                val importedStats = try {
                    documentToStats(document)
                } catch (e: Exception) {
                    throw ImportException("Failed to parse document", e)
                }

                // Merge and save the stats
                try {
                    statsManager.mergeAndSaveStats(importedStats)
                } catch (e: Exception) {
                    throw ImportException("Failed to merge stats", e)
                }

            } catch (e: ImportException) {
                // Rethrowing keeps the specific message from the inner steps instead of rewrapping
                // it as an unexpected error.
                throw e // Re-throw ImportExceptions
            } catch (e: Exception) {
                throw ImportException("Unexpected error", e)
            }
        }
    }

    private fun canExportStats(): Boolean {
        // With no stored value the default 0 makes the elapsed time huge, so the first export is
        // always allowed.
        val lastExportTime = sharedPreferences.getLong("lastStatsExport", 0)
        return (System.currentTimeMillis() - lastExportTime) > exportCooldown
    }

    private fun getLastExportInfo(): String? {
        return sharedPreferences.getString("lastStatsExportCode", null)
    }

    private fun recordStatsExport(geoCode: String) {
        sharedPreferences.edit()
            .putLong("lastStatsExport", System.currentTimeMillis())
            .putString("lastStatsExportCode", geoCode)
            .apply()
    }

    /**
     * Repeats until a lookup reports the code free; because isCodeTaken treats errors as free, a
     * failing network ends the loop after one try.
     */
    private suspend fun generateUniqueGeoCode(): String {
        var code = generateGeoCode()
        while (isCodeTaken(code)) {
            code = generateGeoCode()
        }
        return code
    }

    private suspend fun isCodeTaken(code: String): Boolean {
        return try {
            val document = firestore.collection("statsData")
                .document(code)
                .get()
                .await()

            // If the document exists, the code is taken
            document.exists()
        } catch (e: Exception) {
            // In case of any error, assume the code is not taken
            // This prevents infinite loops if there's a network issue
            false
        }
    }

    fun generateStatsUniversalLink(exportId: String): String {
        return "https://links.example/app?stats=$exportId"
    }

    private fun generateGeoCode(): String {
        // Produces color-feature-NN from the two word lists; nextInt(10, 100) excludes 100, so the
        // number is 10 through 99 and always two digits, as isValidCode requires.
        return "${codeColors.random(codeRandom)}-${codeGeoFeatures.random(codeRandom)}-${codeRandom.nextInt(10, 100)}"
    }

    private fun isValidCode(code: String): Boolean {
        // Check if the code matches the pattern: word-word-number
        val codePattern = "^[a-z]+-[a-z]+-\\d{2}$".toRegex()
        return codePattern.matches(code)
    }


}
