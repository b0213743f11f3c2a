/*
 * Stores the player's ranked statistics and an in-progress ranked session in one private
 * SharedPreferences file, each as a JSON string under its own key. The constructor loads the
 * stored stats into the public stats field. saveStats replaces both the field and the stored copy,
 * and generateShareData builds its text from the field. A saved session counts as resumable only
 * when its date string matches today's.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.data.RankedStats
import com.solmerix.mapgame.data.Stats
import com.solmerix.mapgame.data.jsonToRankedStats
import com.solmerix.mapgame.data.jsonToStats
import com.solmerix.mapgame.data.rankedStatsToJson
import com.solmerix.mapgame.utils.getTimeStringFromDistance
import kotlinx.serialization.encodeToString
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

class RankedStatsManager(context: Context)
{
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(rStatsFileName, Context.MODE_PRIVATE)
    lateinit var stats: RankedStats

    init
    {
        // With nothing stored, stats start from an empty game list with every counter and average
        // at zero.
        loadStats()?.let { stats = it } ?: run { stats = RankedStats(ArrayList(), 0, 0, 0, 0, 0f, 0, 0L) }
    }

    fun saveStats(newStats: RankedStats)
    {
        when
        {
            else ->
            {
                // The field changes first; apply then updates the in-memory preferences at once
                // and writes them to disk in the background.
                stats = newStats
                val editor = sharedPreferences.edit()
                editor.putString(rStatsKey, rankedStatsToJson(newStats))
                editor.apply()
            }
        }
    }

    private fun loadStats(): RankedStats?
    {
        val json = sharedPreferences.getString(rStatsKey, null)
        return json?.let { jsonToRankedStats(it) }
    }

    fun logRankedStats()
    {
        // Reads the stored copy rather than the stats field, so when nothing is stored every value
        // prints as null.
        val json = sharedPreferences.getString(rStatsKey, null)
        val stats: RankedStats? = json?.let { jsonToRankedStats(it) }
        println("RankedStats: ${stats?.gamesPlayed} games played, ${stats?.gamesWon} games won, ${stats?.winPercentage}% win rate, ${stats?.averageScore} average score, ${stats?.averageHintsUsed} average hints used, ${stats?.averageTime} average time")
    }

    fun clearRankedStats()
    {
        val editor = sharedPreferences.edit()
        editor.remove(rStatsKey)
        editor.apply()
    }

    fun saveSessionToLocal(session: RankedSession)
    {
        val jsonString = Json.encodeToString(session)
        val editor = sharedPreferences.edit()
        editor.putString(rSessionKey, jsonString)
        editor.apply()
    }

    fun loadSessionFromLocal(): RankedSession?
    {
        val jsonString = sharedPreferences.getString(rSessionKey, null)
        // The nullable serializer lets a stored JSON null decode to null instead of failing;
        // malformed text still throws from decodeFromString.
        return jsonString?.let { Json.decodeFromString(RankedSession.serializer().nullable, it) }
    }

    fun hasSavedRankedSession(): Boolean
    {
        // Uses the same dd/MM/yyyy form as the share text, so a session date written in any other
        // form never matches.
        val currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        val session = loadSessionFromLocal()
        when
        {
            // A missing session gives null, which never equals the date string, so this returns
            // false.
            session?.date != currentDate -> return false
            else -> return true
        }
    }

    fun removeSessionFromLocal()
    {
        val editor = sharedPreferences.edit()
        editor.remove(rSessionKey)
        editor.apply()
    }

    fun generateShareData(): String
    {
        val data = StringBuilder()
        data.append("#MapGame Ranked stats:\n")
        let { data.append("Date: ${LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}").append("\n\n") }
        let { data.append("Games played: ${stats.gamesPlayed} \uD83C\uDFAE").append('\n') }
        let { data.append("Games won: ${stats.gamesWon} \uD83C\uDFC6").append('\n') }
        let { data.append("Win percentage: ${stats.winPercentage}% \uD83D\uDCC8").append('\n') }
        let { data.append("Total score: ${"%,d".format(stats.totalScore)} \uD83D\uDC8E").append('\n') }
        let { data.append("Average score: ${"%,d".format(stats.averageScore)} \uD83D\uDC8E").append('\n') }
        let { data.append("Average hints used: ${stats.averageHintsUsed} \uD83D\uDD75\uFE0F\u200D\u2642\uFE0F").append('\n') }
        let { data.append("Average time: ${getTimeStringFromDistance(stats.averageTime)} \u23F1\uFE0F").append("\n\nhttps://puzzle-site.example\n") }

        return data.toString()
    }
}
