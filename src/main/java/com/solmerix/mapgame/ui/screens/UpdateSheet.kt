/*
 * Shows an announcement in a modal bottom sheet about a fix to a daily game and how it affects
 * streaks. The caller owns the sheet's visibility through sheetState and onDismissRequest.
 * UpdateSheet reads its spacing from adaptiveDimensions. Its "Got it!" button writes the current
 * build into the SettingsManager passed in as the last seen build, then asks the caller to close
 * the sheet. FeatureRow is a separate small layout that puts an icon string beside a line of text.
 */
package com.solmerix.mapgame.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.viewmodel.LocalNotifsManager
import com.solmerix.mapgame.viewmodel.SettingsManager

/**
 * Builds the update notice. The sheet itself never hides. Every close path goes through
 * onDismissRequest, so the caller must stop composing it or hide sheetState there.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateSheet(
    onDismissRequest: () -> Unit,
    settingsManagerRef: SettingsManager,
    sheetState: SheetState,
    modifier: Modifier = Modifier
) {
    // Spacing below is a multiple of baseSpacing so it scales with the device. For example, the
    // column padding is three base units and the gap between children is two.
    val dimensions = adaptiveDimensions()

    val configuration = LocalConfiguration.current
    val isTablet = configuration.screenWidthDp > 500
    val sheetWidth = if (isTablet) 450.dp else 320.dp
    val contentWidth = sheetWidth * 0.66f

    val notifsManager = LocalNotifsManager.current

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (isGranted) {
                // "Yes" path: User granted permission
                settingsManagerRef.notificationsEnabled = true
                notifsManager.scheduleDailyNotifications()
            } else {
                // "No" path: User denied permission
                settingsManagerRef.notificationsEnabled = false
                notifsManager.cancelDailyNotifications()
            }

            // Close the sheet either way
            onDismissRequest()
        }
    )

    // Swiping the sheet away or tapping outside it calls onDismissRequest directly. Those paths
    // skip the lastSeenBuild write, and only the button below records it.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        modifier = modifier
    ) {
        // Vertical scrolling keeps the button reachable when the text is taller than the sheet,
        // such as on short screens or with large system fonts.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(dimensions.baseSpacing * 3),
            verticalArrangement = Arrangement.spacedBy(dimensions.baseSpacing * 2),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.globe),
                contentDescription = "Streak",
                modifier = Modifier.size(48.dp)
            )

            Text(
                text = "A few fixes",
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )

            Text(
                text = "There was an issue with daily game #743, where Russia was not selectable as an answer.",
                fontSize = 16.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Text(
                text = "If you played that game and didn't get it right because of this, it will not count towards your streak. Sorry about that!",
                fontSize = 16.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Stores the current build first and dismisses second, so the value is already saved
            // when the caller reacts to the dismissal. The build is passed through toInt() before
            // being assigned.
            GameButton(
                text = "Got it!",
                onClick = {
                    settingsManagerRef.lastSeenBuild = settingsManagerRef.getCurrentBuild().toInt()
                    onDismissRequest()
                }
            )

            // Adds fixed space under the button so it does not sit at the very bottom edge of the
            // sheet.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * Lays out an icon and a text side by side with a 12dp gap. Top alignment keeps the icon level
 * with the first line when the text wraps onto several lines.
 */
@Composable
fun FeatureRow(icon: String, text: String) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = icon,
            style = MaterialTheme.typography.titleMedium
        )

        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
