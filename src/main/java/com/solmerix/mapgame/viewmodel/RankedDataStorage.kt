/*
 * Caches one RankData per mode, classic or twisted, as kotlinx JSON strings in the "ranked_data"
 * preferences file. Each method's Boolean picks the key and defaults to classic, so a call without
 * it always touches the classic entry.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import android.content.SharedPreferences

import com.solmerix.mapgame.data.RankData

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class RankedDataStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ranked_data", Context.MODE_PRIVATE)
    private val classicCacheKey = "rank_data_cache_classic"
    private val twistedCacheKey = "rank_data_cache_twisted"

    fun getRankedData(isTwisted: Boolean = false): RankData? {
        val key = if (isTwisted) twistedCacheKey else classicCacheKey
        val json = prefs.getString(key, null) ?: return null
        return try {
            // The nullable serializer lets a stored "null" decode to null. Any decode error also
            // yields null, so callers see missing, null and corrupt data alike.
            Json.decodeFromString(RankData.serializer().nullable, json)
        } catch (e: Exception) {
            null
        }
    }

    fun updateRankedData(data: RankData, isTwisted: Boolean = false) {
        val key = if (isTwisted) twistedCacheKey else classicCacheKey
        // Only non-null data is written, so a stored entry holds a real object unless it was
        // written elsewhere.
        val json = Json.encodeToString(RankData.serializer(), data)
        prefs.edit().putString(key, json).apply()
    }

    fun clearRankedData(isTwisted: Boolean = false) {
        val key = if (isTwisted) twistedCacheKey else classicCacheKey
        prefs.edit().remove(key).apply()
    }
    fun clearAllRankedData() {
        // Both keys are removed in one edit and committed by a single apply.
        prefs.edit().remove(classicCacheKey).remove(twistedCacheKey).apply()
    }
}
