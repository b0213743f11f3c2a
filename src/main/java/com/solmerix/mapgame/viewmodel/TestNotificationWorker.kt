/*
 * Runs as a WorkManager coroutine job that asks NotifsManager to send a notification only when
 * hasNotificationPermission reports true.
 */
package com.solmerix.mapgame.viewmodel

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class TestNotificationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val notificationManager = NotifsManager(applicationContext)
            if (notificationManager.hasNotificationPermission()) {
                notificationManager.sendNotification()
            }
            // A missing permission still counts as success, so the job is not retried.
            Result.success()
        } catch (e: Exception) {
            // Any exception thrown inside the try ends the work as failed.
            Result.failure()
        }
    }
}
