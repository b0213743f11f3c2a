/*
 * Background WorkManager job that posts the daily reminder only when no stored game carries
 * today's date and notification permission is granted. It builds the date with the same dd/MM/yyyy
 * pattern that GameViewModel stamps on each Game, so the two patterns must stay identical.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class DailyNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            val notifsManager = NotifsManager(applicationContext)
            val statsManager = StatsManager(applicationContext)
            val today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            // No reminder is needed once today's game has been played
            val completed = statsManager.stats.games.any { it.date == today }
            if (!completed && notifsManager.hasNotificationPermission()) {
                notifsManager.sendNotification()
            }
            Result.success()
        } catch (_: Exception) {
            Result.failure()
        }
    }
}
