/*
 * Bottom sheet with a globe image, a short pitch and two buttons, reading and writing the settings
 * and notification managers taken from composition locals. TURN ON either launches the system
 * permission request, whose answer is handled by the launcher, or enables the reminder at once.
 * NOT NOW and swiping the sheet away only call onDismiss and leave notificationsEnabled as it is.
 * The sheet state comes from the caller, which also decides whether the sheet is composed at all.
 */
package com.solmerix.mapgame.ui.widgets

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.R
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.viewmodel.LocalNotifsManager
import com.solmerix.mapgame.viewmodel.LocalSettingsManager

/**
 * Offers the daily reminder; the caller's onDismiss records that the user was asked. TURN ON asks for
 * POST_NOTIFICATIONS where the system needs it (API 33+) and enables the reminder when allowed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationPermissionSheet(onDismiss: () -> Unit, sheetState: SheetState) {
    val context = LocalContext.current
    val settingsManager = LocalSettingsManager.current
    val notifsManager = LocalNotifsManager.current

    // The stored setting and the daily schedule follow the answer together; the sheet closes
    // either way.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            settingsManager.notificationsEnabled = isGranted
            if (isGranted) {
                notifsManager.scheduleDailyNotifications()
            } else {
                // A denial also cancels the daily schedule, so a reminder set up earlier stops
                // along with the stored setting.
                notifsManager.cancelDailyNotifications()
            }
            onDismiss()
        }
    )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp).padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Image(painterResource(R.drawable.globe), "Daily reminder", modifier = Modifier.size(50.dp))
            Text("NEVER MISS A DAILY GAME", fontSize = 18.sp, fontFamily = tvcdFont, textAlign = TextAlign.Center)
            Text("Get a reminder when a new daily game is out.", textAlign = TextAlign.Center)
            GameButton(
                modifier = Modifier,
                text = "TURN ON",
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notifsManager.hasNotificationPermission()) {
                        // The prompt is used only on API 33 and up when the permission is missing;
                        // older systems, or a permission already held, take the branch below. The
                        // flag is written before the prompt so it is stored whatever the answer.
                        settingsManager.hasRequestedNotificationPermission = true
                        // The sheet stays open here; the launcher's onResult closes it once the
                        // user answers.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // No runtime prompt is needed, so the reminder is turned on directly.
                        settingsManager.notificationsEnabled = true
                        // Same end state as a granted prompt: setting on, schedule started, sheet
                        // closed.
                        notifsManager.scheduleDailyNotifications()
                        onDismiss()
                    }
                }
            )
            // Closes like a swipe: no setting is touched.
            OutlinedGameButton(text = "NOT NOW", onClick = onDismiss)
        }
    }
}
