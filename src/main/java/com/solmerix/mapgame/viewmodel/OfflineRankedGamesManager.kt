/*
 * Keeps the ranked sessions played offline in an in-memory set, mirrored to SharedPreferences as a
 * single JSON string. The constructor loads any saved set. Each add or remove changes the set
 * first and then rewrites the whole set to storage. Encoding or decoding errors are printed and
 * swallowed, and the set stays as it was.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.solmerix.mapgame.data.RankedSession

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class OfflineRankedGamesManager(context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(offlineRankedGamesFileName, Context.MODE_PRIVATE)
    /**
     * Public and replaced wholesale by the loader, so callers should re-read the property rather
     * than keep the old set.
     */
    var offlineRankedSessions: MutableSet<RankedSession> = mutableSetOf()

    init {
        loadOfflineRankedSessions()
    }

    /**
     * A set ignores a session equal to one already held, but storage is rewritten either way.
     */
    fun addOfflineRankedSession(session: RankedSession) {
        offlineRankedSessions.add(session)
        saveOfflineRankedSessions()
    }
    fun removeOfflineRankedSession(session: RankedSession) {
        offlineRankedSessions.remove(session)
        saveOfflineRankedSessions()
    }
    private fun logOfflineRankedSessions() {
        offlineRankedSessions.forEach {
            Log.i("OfflineRankedGamesManager", it.toString())
        }
    }

    private fun saveOfflineRankedSessions() {
        try {
            // The entire set is encoded on every save, so the cost grows with the number of
            // sessions held.
            val jsonString = Json.encodeToString(offlineRankedSessions)
            sharedPreferences.edit().putString(offlineRankedGamesKey, jsonString).apply()
            println("Offline ranked sessions saved successfully.")
        } catch (e: Exception) {
            println("Error saving offline ranked sessions: ${e.message}")
        }
    }
    private fun loadOfflineRankedSessions() {
        // A null result means nothing was ever saved, and the set keeps its empty initial value.
        val jsonString = sharedPreferences.getString(offlineRankedGamesKey, null)
        if (jsonString == null) {
            println("No offline ranked sessions found.")
            return
        }
        try {
            // The target type is inferred from the property as MutableSet<RankedSession>; on
            // failure the set stays empty.
            offlineRankedSessions = Json.decodeFromString(jsonString)
            println("Offline ranked sessions loaded successfully.")
        } catch (e: Exception) {
            println("Error loading offline ranked sessions: ${e.message}")
        }
    }
}
