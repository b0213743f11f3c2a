/*
 * Persists a list of TwistUpdate as one Gson JSON string under "updates" in the
 * "offline_twist_updates" preferences file. Each save replaces the whole list.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solmerix.mapgame.data.TwistUpdate

class OfflineTwistUpdatesStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("offline_twist_updates", Context.MODE_PRIVATE)

    fun getOfflineTwistUpdates(): List<TwistUpdate> {
        val json = prefs.getString("updates", null) ?: return emptyList()
        return try {
            // The TypeToken keeps the element type that erasure would lose. Stored "null" makes
            // fromJson return null, so the assertion throws and the catch returns an empty list.
            Gson().fromJson<List<TwistUpdate>>(json, object : TypeToken<List<TwistUpdate>>() {}.type)!!
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveOfflineTwistUpdates(updates: List<TwistUpdate>) {
        val json = Gson().toJson(updates)
        prefs.edit().putString("updates", json).apply()
    }
}
