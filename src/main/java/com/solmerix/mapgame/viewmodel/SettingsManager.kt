/*
 * Exposes the app's settings as properties backed by one private SharedPreferences file. Each
 * getter reads its key on every access with a fixed default. Each setter writes through apply,
 * which updates memory at once and saves to disk in the background. The ads flag instead lives
 * only in Compose state, so it is never saved and starts as true in every new instance. The class
 * also reports the installed build number.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf

class SettingsManager(context: Context)
{
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE)

    /**
     * Because this is a lambda, each call queries the package manager again; the long version code
     * is cut to Int, and any exception yields 0.
     */
    val getCurrentBuild: () -> Int = {
        try
        {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.longVersionCode.toInt()
        }
        catch (_: Exception)
        {
            0
        }
    }

    /**
     * Reads 0 when it was never written, which is the same value getCurrentBuild returns on
     * failure.
     */
    var lastSeenBuild: Int
        get() = sharedPreferences.getInt("last_seen_build", 0)
        set(value) = sharedPreferences.edit().putInt("last_seen_build", value).apply()

    var shouldHideTimer: Boolean
        get() = sharedPreferences.getBoolean("shouldHideTimer", false)
        set(value) = sharedPreferences.edit().putBoolean("shouldHideTimer", value).apply()

    /**
     * Defaults to true, unlike the timer and text-guess flags, which default to false.
     */
    var shouldThrowConfetti: Boolean
        get() = sharedPreferences.getBoolean("shouldThrowConfetti", true)
        set(value) = sharedPreferences.edit().putBoolean("shouldThrowConfetti", value).apply()

    private val shouldShowAdsState = mutableStateOf(true)

    /**
     * A composable that reads this property subscribes to the state, so a change triggers
     * recomposition.
     */
    var shouldShowAds: Boolean
        get() = shouldShowAdsState.value
        set(value) {
            shouldShowAdsState.value = value
        }

    var shouldShowOnboarding: Boolean
        get() = sharedPreferences.getBoolean("shouldShowOnboarding", true)
        set(value) = sharedPreferences.edit().putBoolean("shouldShowOnboarding", value).apply()

    var shouldUseTextGuess: Boolean
        get() = sharedPreferences.getBoolean("shouldUseTextGuess", false)
        set(value) = sharedPreferences.edit().putBoolean("shouldUseTextGuess", value).apply()

    var shouldShowTextGuessMethod: Boolean
        get() = sharedPreferences.getBoolean("shouldShowTextGuessMethod", true)
        set(value) = sharedPreferences.edit().putBoolean("shouldShowTextGuessMethod", value).apply()

    var hasSeenTextGuessMethod: Boolean
        get() = sharedPreferences.getBoolean("hasSeenTextGuessMethod", false)
        set(value) = sharedPreferences.edit().putBoolean("hasSeenTextGuessMethod", value).apply()

    var shouldShowLeaderboardInfo: Boolean
        get() = sharedPreferences.getBoolean("shouldShowLeaderboardInfo", true)
        set(value) = sharedPreferences.edit().putBoolean("shouldShowLeaderboardInfo", value).apply()

    var notificationsEnabled: Boolean
        get() = sharedPreferences.getBoolean("notificationsEnabled", false)
        set(value) = sharedPreferences.edit().putBoolean("notificationsEnabled", value).apply()

    var hasRequestedNotificationPermission: Boolean
        get() = sharedPreferences.getBoolean("hasRequestedNotificationPermission", false)
        set(value) = sharedPreferences.edit().putBoolean("hasRequestedNotificationPermission", value).apply()

    var hasBeenAskedForNotifications: Boolean
        get() = sharedPreferences.getBoolean("hasBeenAskedForNotifications", false)
        set(value) = sharedPreferences.edit().putBoolean("hasBeenAskedForNotifications", value).apply()

    /**
     * Removes every key in this file, so each persisted property falls back to its default;
     * shouldShowAds keeps its current value.
     */
    fun clearPreferences()
    {
        sharedPreferences.edit().clear().apply()
    }
}
