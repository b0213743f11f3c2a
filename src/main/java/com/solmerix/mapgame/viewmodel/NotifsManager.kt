/*
 * Shows the daily reminder notification and schedules it with WorkManager. sendNotification first
 * creates the channel, then posts a notification whose tap opens the app, always under one fixed
 * id. scheduleDailyNotifications and cancelDailyNotifications act on one job because they use the
 * same unique work name. LocalNotifsManager hands one instance to Compose code, and reading it
 * without a provider throws.
 */
package com.solmerix.mapgame.viewmodel

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.solmerix.mapgame.R
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * Reading this without a provider throws IllegalStateException.
 */
val LocalNotifsManager: ProvidableCompositionLocal<NotifsManager> = staticCompositionLocalOf { error("No NotifsManager provided") }

/**
 * The channel is created and the notification is built under this id, so the two must stay equal
 * or the notification has no channel.
 */
private const val notificationChannelId = "daily_reminder"
/**
 * Scheduling and cancelling find the job through this shared name.
 */
private const val dailyNotificationWorkName = "daily_notification"
/**
 * Posting again under the same id replaces a reminder that is still shown instead of adding a
 * second one.
 */
private const val dailyNotificationId = 1

/**
 * Daily reminder: a notification channel, the reminder itself, and its WorkManager schedule.
 */
class NotifsManager(private val context: Context) {

    /**
     * On Android 13 and later this checks the POST_NOTIFICATIONS runtime permission. On older
     * versions there is no such permission, so it checks whether the user has turned notifications
     * off for the app.
     */
    fun hasNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /**
     * Tapping the notification opens the app through its launcher intent.
     */
    fun sendNotification() {
        // Android 8 and later drop a notification whose channel does not exist. Creating a channel
        // that already exists adds no duplicate.
        createNotificationChannel()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent across calls. Newer
        // Android versions require a mutability flag such as FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, notificationChannelId)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Today's map is ready. Keep your streak alive!")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(dailyNotificationId, notification)
    }

    /**
     * One unique job every 24 hours, first run at the next 18:00 local time. Scheduling again
     * replaces the existing job.
     */
    fun scheduleDailyNotifications() {
        // Example: at 17:30 the first run is 18:00 today, a 30-minute delay; at 18:00 or 19:00,
        // isAfter is false, so it moves to 18:00 tomorrow.
        val now = LocalDateTime.now()
        var firstRun = now.with(LocalTime.of(18, 0))
        if (!firstRun.isAfter(now)) firstRun = firstRun.plusDays(1)
        // The delay only places the first run; every later run follows the 24-hour period.
        val request = PeriodicWorkRequestBuilder<DailyNotificationWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(Duration.between(now, firstRun).toMillis(), TimeUnit.MILLISECONDS)
            .build()
        // With UPDATE, scheduling again changes the pending job with this name rather than
        // queueing a second one.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(dailyNotificationWorkName, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun cancelDailyNotifications() {
        WorkManager.getInstance(context).cancelUniqueWork(dailyNotificationWorkName)
    }

    /**
     * Runs TestNotificationWorker once, right away.
     */
    fun scheduleTestNotification() {
        // This is not unique work, so each call adds one more run.
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<TestNotificationWorker>().build())
    }

    fun clearNotificationBadge() {
        // cancelAll removes every notification the app is showing, not only the daily one.
        NotificationManagerCompat.from(context).cancelAll()
    }

    private fun createNotificationChannel() {
        // Once the channel exists, recreating it does not change its importance; the system keeps
        // the user's channel settings.
        val channel = NotificationChannel(notificationChannelId, "Daily reminders", NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
