/*
 * Builds a debug screen as a Compose composable: a scrollable column with a capped width, whose
 * cards hold buttons that call the SettingsManager and NotifsManager passed in and the leaderboard
 * view model read from LocalLeaderboardViewModel. Two remembered booleans tie buttons to the
 * bottom sheets at the end of the column. A button sets its flag to true, the sheet is composed
 * while the flag holds, and the sheet's onDismiss sets it back to false. Two private helpers below
 * do the work of two buttons: one opens the system notification settings for this app, the other
 * writes the stored notification flags in SettingsManager and logs it.
 */
package com.solmerix.mapgame.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.NotificationPermissionSheet
import com.solmerix.mapgame.ui.widgets.SuccessView
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel
import com.solmerix.mapgame.viewmodel.NotifsManager
import com.solmerix.mapgame.viewmodel.SettingsManager
import com.solmerix.mapgame.viewmodel.StatsManager

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugScreen(
    settingsManagerRef: SettingsManager,
    statsManagerRef: StatsManager,
    notifsManagerRef: NotifsManager
) {
    // Supplies baseSpacing, which is used doubled for the outer padding and as is for the gap
    // between the column's children.
    val adaptive = adaptiveDimensions()

    // Taken from a composition local, so the view model comes from whatever provider sits above
    // this screen rather than from the parameters; only the Delete Database button uses it.
    val leaderboardViewModel = LocalLeaderboardViewModel.current
    // Kept for the settings helper, which needs a Context both to read the package name and to
    // start the activity.
    val context = LocalContext.current

    // State pour les BottomSheets
    var showNotificationSheet by remember { mutableStateOf(false) }
    // Both flags live in remember, so they survive recomposition; each one alone decides whether
    // its sheet is in the composition.
    var showNicknameSheet by remember { mutableStateOf(false) }

    // États pour les informations de debug
    val currentNotificationPermission by remember { mutableStateOf("Checking...") }
    val notificationsEnabled by remember { mutableStateOf("Checking...") }
    val hasRequestedBefore by remember { mutableStateOf("Loading...") }

    // The order of modifiers matters: padding comes before widthIn, so the 600.dp cap applies
    // inside the padding. With baseSpacing of 8.dp the padding is 16.dp per side and the whole
    // column can reach 632.dp. fillMaxHeight before verticalScroll gives the scroll area the full
    // available height.
    Column(
        modifier = Modifier
            .padding(adaptive.baseSpacing * 2f)
            .widthIn(max = 600.dp)
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(adaptive.baseSpacing),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Cartes de debug désactivées
        if (false) {
            // Shows the three status strings in a monospace font so their values line up.
            Card {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text(text = "🔔 NOTIFICATION STATUS", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(text = "Permission: $currentNotificationPermission", style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
                    Text(text = "Enabled: $notificationsEnabled", style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
                    Text(text = "Pending: $hasRequestedBefore", style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                }
            }

            Card {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text(text = "🛠️ PERMISSION CONTROLS", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Only raises the flag; the sheet itself is composed further down, once the
                    // flag is true.
                    Button(onClick = { showNotificationSheet = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Open Permission Sheet")
                    }
                    // Hands off to openAppNotificationSettings with the composition's context.
                    Button(
                        onClick = { openAppNotificationSettings(context) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Open App Settings") }
                    // The error colour marks this as destructive. It only rewrites two
                    // SettingsManager values and leaves the system permission alone.
                    Button(
                        onClick = { resetNotificationPermissions(settingsManagerRef) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) { Text("Reset Permissions") }
                }
            }

            Card {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text(text = "🔔 NOTIFICATION CONTROLS", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Each button in this card calls one NotifsManager method directly on click,
                    // with no confirmation step.
                    Button(
                        onClick = { notifsManagerRef.sendNotification() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Send Notification Now")
                    }
                    Button(
                        onClick = { notifsManagerRef.scheduleTestNotification() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Schedule Test") }
                    Button(
                        onClick = { notifsManagerRef.scheduleDailyNotifications() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                    ) { Text("Schedule Daily") }
                    Button(
                        onClick = { notifsManagerRef.cancelDailyNotifications() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) { Text("Cancel Daily") }
                    Button(
                        onClick = { notifsManagerRef.clearNotificationBadge() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Clear Badge") }
                }
            }

            Card {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text(text = "🗂️ GENERAL DEBUG", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Goes through SettingsManager, so what gets cleared is whatever that class
                    // stores.
                    Button(
                        onClick = { settingsManagerRef.clearPreferences() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Clear All Preferences") }
                    // The label says database, but the click calls deleteUserProfile on the
                    // leaderboard view model.
                    Button(
                        onClick = { leaderboardViewModel.deleteUserProfile() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Delete Database") }
                    // Despite its label, this sets showNicknameSheet, which shows the SuccessView
                    // sheet below.
                    Button(
                        onClick = { showNicknameSheet = true },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("success message test") }
                }
            }
        }

        // BottomSheet pour permission de notifications
        if (showNotificationSheet) {
            // The sheet state is remembered inside this if, so it is dropped when the flag turns
            // false and created fresh each time the sheet opens again.
            NotificationPermissionSheet(sheetState = rememberModalBottomSheetState(), onDismiss = { showNotificationSheet = false },)
        }

        // BottomSheet pour changement de nickname
        if (showNicknameSheet) {
            // skipPartiallyExpanded = true opens the sheet fully expanded; the fixed string
            // "NewNickname" is passed as the first argument.
            SuccessView("NewNickname",
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                onDismiss = { showNicknameSheet = false }
            )
        }
    }
}

// ============================================
// === FONCTIONS UTILITAIRES ===
// ============================================

/**
 * Ouvre les paramètres de notification de l'application
 */
private fun openAppNotificationSettings(context: Context) {
    // The package extra tells the settings screen which app's notification page to show.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        // Required because the context may not be an Activity, and starting an activity from a
        // context that is not an Activity without this flag throws.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}


/**
 * Réinitialise les données de permission de notifications
 */
private fun resetNotificationPermissions(settingsManager: SettingsManager) {
    // Réinitialiser les données en SharedPreferences
    settingsManager.notificationsEnabled = false
    // Only these two SettingsManager properties change. The permission held by the system is not
    // revoked.
    settingsManager.hasRequestedNotificationPermission = false

    // Logs under the "DebugScreen" tag so the reset can be spotted in logcat.
    Log.d("DebugScreen", "🔄 Notification permissions reset")
}
