/*
 * Plays short vibration patterns unless the user has turned haptics off. The opt-out flag is read
 * from SharedPreferences at construction and kept in sync by updateHapticsEnabled. Every pattern
 * goes through the private vibrate overloads, which check the flag and look up the vibrator on
 * each call, using VibratorManager on Android 12 and later.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat

class HapticsManager(private val context: Context) {
    var shouldDisableHaptics: Boolean = context
        .getSharedPreferences(hapticsPrefsKey, Context.MODE_PRIVATE)
        .getBoolean(disableHapticsKey, false)

    fun updateHapticsEnabled(willDisable: Boolean) {
        shouldDisableHaptics = willDisable
        context.getSharedPreferences(hapticsPrefsKey, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(disableHapticsKey, willDisable)
            .apply()
    }

    fun playLight() =
        vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))

    /**
     * Timings alternate off and on: no wait, 40 ms on, 60 ms off, 80 ms on; -1 means no repeat.
     */
    fun playMedium() =
        vibrate(VibrationEffect.createWaveform(longArrayOf(0, 40, 60, 80), -1))

    /**
     * Two 80 ms pulses at full amplitude, 255, with 100 ms between them.
     */
    fun playHeavy() =
        vibrate(
            VibrationEffect.createWaveform(
                longArrayOf(0, 80, 100, 80),
                intArrayOf(0, 255, 0, 255),
                -1
            )
        )

    fun playNotification() {
        // Before Android 10 a plain 60 ms vibration takes the place of the predefined click.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK))
        }
        else {
            vibrate(60)
        }
    }

    private fun vibrate(durationMs: Long) {
        if (!shouldDisableHaptics) getVibrator()?.vibrate(durationMs)
    }

    private fun vibrate(effect: VibrationEffect) {
        if (!shouldDisableHaptics) getVibrator()?.vibrate(effect)
    }

    private fun getVibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            ContextCompat.getSystemService(context, Vibrator::class.java)
        }
}
