/*
 * Builds the settings screen: a column of labelled switches that write straight to the settings,
 * haptics and notification managers, followed by a button that restores purchases through
 * RevenueCat. Three local boolean flags decide which modal bottom sheet is shown, and each sheet's
 * dismiss callback clears its own flag. The daily reminder switch also drives the notification
 * permission request, whose result callback settles the stored setting and the notification
 * schedule. The helper composables below lay out one switch row, the restore result sheets, the
 * country picker explainer and its bullet rows.
 */
package com.solmerix.mapgame.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.restorePurchasesWith
import com.solmerix.mapgame.AdaptiveDimensions
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.theme.boldFont
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.GameSwitch
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.viewmodel.NotifsManager
import com.solmerix.mapgame.viewmodel.SettingsManager

@Composable
fun SettingsScreen(settingsManager: SettingsManager, hapticsManager: HapticsManager, notifsManager: NotifsManager) {
    // Setting a flag to true composes its sheet at the end of the column, and the sheet's dismiss
    // callback sets it back to false.
    var restoreSuccess by remember { mutableStateOf(false) }
    var restoreFailure by remember { mutableStateOf(false) }
    var textGuessOpen by remember { mutableStateOf(false) }

    // This state allows the sheet to rest partially expanded before it is dragged fully open.
    val restoreSuccessSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = false
    )

    // The explainer sheet skips the half-open state and opens fully expanded.
    val textGuessSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    val dimensions = adaptiveDimensions()

    // The switch starts on only when the stored setting is on and the permission is currently
    // held, so a revoked permission shows it off even if the stored flag is still true. The value
    // is remembered, so later changes come only from the switch or the launcher callback.
    var notifsEnabled by remember { mutableStateOf(settingsManager.notificationsEnabled && notifsManager.hasNotificationPermission()) }

    // The user's answer decides the final outcome: the stored setting, the switch and the schedule
    // all follow the grant result. A denial turns the switch back off and cancels reminders, even
    // though the toggle had already set it on.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        settingsManager.notificationsEnabled = granted
        notifsEnabled = granted

        if (granted) {
            notifsManager.scheduleDailyNotifications()
        } else {
            notifsManager.cancelDailyNotifications()
        }
    }

    // The column is capped at 600dp wide, so on large screens the rows do not stretch across the
    // whole width.
    Column(
        modifier = Modifier
            .padding(2 * dimensions.baseSpacing)
            .widthIn(max = 600.dp)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(2 * dimensions.baseSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Turning the picker on also opens the explainer sheet, while turning it off only stores
        // the value.
        SettingsToggle(
            label = "ENABLE COUNTRY PICKER: ",
            checked = settingsManager.shouldUseTextGuess,
            onCheckedChange = {
                settingsManager.shouldUseTextGuess = it

                if (it) {
                    textGuessOpen = true
                }
            },
        )

        // The switch shows the disable flag as it is, so "on" means vibration is off.
        SettingsToggle(
            label = "DISABLE VIBRATION: ",
            checked = hapticsManager.shouldDisableHaptics,
            onCheckedChange = { hapticsManager.updateHapticsEnabled(it) },
        )

        SettingsToggle(
            label = "THROW CONFETTI ON WIN: ",
            checked = settingsManager.shouldThrowConfetti,
            onCheckedChange = { settingsManager.shouldThrowConfetti = it },
        )

        // The label says "display" but the stored flag means hide, so the value is inverted both
        // ways; checking the switch stores false.
        SettingsToggle(
            label = "DISPLAY TIMER: ",
            checked = !settingsManager.shouldHideTimer,
            onCheckedChange = { settingsManager.shouldHideTimer = !it },
        )

        // The switch state is updated first so the switch moves at once, before any permission
        // prompt or scheduling happens.
        SettingsToggle(
            label = "DAILY REMINDERS: ",
            checked = notifsEnabled,
            onCheckedChange = { enabled ->
                notifsEnabled = enabled
                if (
                    enabled &&
                    !notifsManager.hasNotificationPermission()
                ) {
                    // The notification permission is only requested at runtime from API 33 on
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // This returns early without touching the stored setting, which is left
                        // for the launcher callback to set once the user answers.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        return@SettingsToggle
                    } else {
                        // Below API 33 there is no runtime prompt, so reminders are stored as on
                        // and scheduled even though the permission check failed.
                        settingsManager.notificationsEnabled = true
                        notifsManager.scheduleDailyNotifications()
                        return@SettingsToggle
                    }
                }
                
                settingsManager.notificationsEnabled = enabled

                if (enabled) {
                    // Execution reaches this branch when disabling, or when enabling with the
                    // permission already held. In both cases the stored flag and the schedule
                    // simply follow the switch.
                    notifsManager.scheduleDailyNotifications()
                } else {
                    notifsManager.cancelDailyNotifications()
                }
            },
        )

        // This spacer adds to the column's own 2x baseSpacing gap, so the button sits about twice
        // as far below the last switch.
        Spacer(modifier = Modifier.height(2 * dimensions.baseSpacing))

        OutlinedGameButton(
            text = "Restore Purchases",
            icon = painterResource(R.drawable.shopping_bag),
            modifier = Modifier.fillMaxWidth(0.8f),
        ) {
            // On error the failure flag is set and the error itself is not read.
            Purchases.sharedInstance.restorePurchasesWith(
                onError = { error ->
                    restoreFailure = true
                },
                onSuccess = { customerInfo ->
                    val entitlement = customerInfo.entitlements["no_ads"]
            
                    if (entitlement != null && entitlement.isActive) {
                        // Only an entitlement keyed "no_ads" that is active turns ads off and
                        // opens the success sheet. Any other successful result leaves both flags
                        // unchanged.
                        settingsManager.shouldShowAds = false

                        restoreSuccess = true
                    }
                }
            )
        }

        // The sheets are declared inside the column, but a ModalBottomSheet is drawn as an
        // overlay, so these sheets do not take up space in the column's layout.
        if (restoreSuccess) {
            RestorePurchaseSuccessSheet(
                onDismissRequest = { restoreSuccess = false },
                sheetState = restoreSuccessSheetState,
            )
        }

        if (restoreFailure) {
            RestorePurchaseFailureSheet(
                onDismissRequest = { restoreFailure = false },
                sheetState = restoreSuccessSheetState,
            )
        }

        if (textGuessOpen) {
            TextGuessSheet(
                onDismissRequest = { textGuessOpen = false },
                sheetState = textGuessSheetState,
            )
        }
    }
}

/**
 * Lays out one settings row: the label sits on the left, and SpaceBetween pushes the switch to the
 * right edge. The row holds no state of its own, since it passes onCheckedChange through unchanged
 * and the caller owns the checked value. The dimensions parameter has a default so callers can
 * leave it out.
 */
@Composable
fun SettingsToggle(
    label: String, 
    checked: Boolean, 
    onCheckedChange: (Boolean) -> Unit,
    dimensions: AdaptiveDimensions = adaptiveDimensions()
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = label,
            fontSize = dimensions.hintFontSize,
            fontFamily = tvcdFont,
        )

        GameSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
    }
}

/**
 * Shows a bold 20sp title and two centered lines, separated by 2x baseSpacing gaps, with a 32dp
 * box at the end for room at the bottom. The texts are parameters with defaults, so a caller can
 * reuse the layout with other wording.
 */
@Composable
fun RestorePurchaseSuccessSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
    title: String = "\ud83c\udf89 Done!",
    firstLine: String = "Your purchase is now restored.",
    secondLine: String = "You can now enjoy MapGame without ads.",
) {
    val dimensions = adaptiveDimensions()

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(2 * dimensions.baseSpacing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                fontSize = 20.sp,
                fontFamily = boldFont,
            )

            Box(modifier = Modifier.height(2 * dimensions.baseSpacing))

            Text(
                text = firstLine,
                textAlign = TextAlign.Center,
            )

            Box(modifier = Modifier.height(2 * dimensions.baseSpacing))

            Text(
                text = secondLine,
                textAlign = TextAlign.Center,
            )

            Box(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * Uses the same layout as the success sheet, with a bold title, two centered lines and the same
 * spacing, but with default texts for a failed restore.
 */
@Composable
fun RestorePurchaseFailureSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
    title: String = "\ud83d\udc4e Restoring purchase failed.",
    firstLine: String = "Something went wrong while restoring your purchase.",
    secondLine: String = "Please contact me at support@example.com for help.",
) {
    val dimensions = adaptiveDimensions()

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(2 * dimensions.baseSpacing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                fontSize = 20.sp,
                fontFamily = boldFont,
            )

            Box(modifier = Modifier.height(2 * dimensions.baseSpacing))

            Text(
                text = firstLine,
                textAlign = TextAlign.Center,
            )

            Box(modifier = Modifier.height(2 * dimensions.baseSpacing))

            Text(
                text = secondLine,
                textAlign = TextAlign.Center,
            )

            Box(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * Explains the country picker with a title, an icon row, a bulleted list, an animated image and a
 * note on where to toggle the picker.
 */
@Composable
fun TextGuessSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState
) {
    val configuration = LocalConfiguration.current
    // Screens wider than 500dp get a 350dp image, and all others get 200dp. The height keeps a
    // 1.43 ratio, so 200dp gives 286dp and 350dp gives 500.5dp.
    val gifWidth = if (configuration.screenWidthDp > 500) 350.dp else 200.dp
    val gifHeight = gifWidth * 1.43f

    val dimensions = adaptiveDimensions()

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(2 * dimensions.baseSpacing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "COUNTRY PICKER",
                style = MaterialTheme.typography.titleLarge.copy(
                    color = MaterialTheme.colorScheme.primary,
                    fontFamily = tvcdFont,
                ),
                modifier = Modifier.padding(bottom = 2 * dimensions.baseSpacing)
            )

            // The inner column aligns its rows to the start, so the bullets line up on the left
            // while the outer column centers everything else.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OnboardingItem(R.drawable.search, "At the bottom of the screen:")

                BulletPoint("Select the country.")
                BulletPoint("Hit GUESS to make your guess.")
                BulletPoint("Search by typing the country's name or by scrolling.")
                BulletPoint("You can still zoom in and move the map around.")
            }

            GifImage(
                modifier = Modifier
                    .padding(vertical = 24.dp)
                    .widthIn(max = 500.dp),
                drawable = R.drawable.text_guess,
                width = gifWidth,
                height = gifHeight,
            )

            // A second icon row follows the image to remind the user where the picker can be
            // switched on or off.
            OnboardingItem(R.drawable.toggle_left, "Turn it on/off in Settings.")

            Spacer(modifier = Modifier.height(2 * dimensions.baseSpacing))
        }
    }
}

/**
 * Indents each row 30dp and draws a 20sp bullet, then an 8dp gap and the text. Top alignment keeps
 * the bullet level with the first line when the text wraps.
 */
@Composable
fun BulletPoint(text: String) {
    Row(
        modifier = Modifier.padding(start = 30.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "\u2022",
            fontSize = 20.sp,
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(
            text = text,
        )
    }
}
