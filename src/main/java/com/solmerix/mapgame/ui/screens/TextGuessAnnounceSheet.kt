/*
 * Shows a modal bottom sheet that introduces the text-based country picker with a title,
 * description, animated preview and an on/off switch. The switch reads and writes the settings
 * manager's text-guess flag directly, so the choice is stored as soon as it is toggled, not when
 * the sheet closes. Only the CLOSE button clears the show flag and sets the seen flag. Dismissing
 * by swipe or by tapping outside only calls onDismissRequest and leaves both flags as they were.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.ui.widgets.GameSwitch
import com.solmerix.mapgame.viewmodel.SettingsManager

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextGuessAnnounceSheet(
    settingsManagerRef: SettingsManager,
    onDismissRequest: () -> Unit,
    sheetState: SheetState
) {
    // The current configuration is read only for its screen width in dp, which picks the preview
    // size below.
    val configuration = LocalConfiguration.current
    val dims = adaptiveDimensions()

    // Screens wider than 500dp get the larger preview; for example, a 411dp-wide phone gets 200dp
    // and a 600dp-wide tablet gets 350dp.
    val gifWidth = if (configuration.screenWidthDp > 500) 350.dp else 200.dp
    // The height keeps a fixed 1.43 ratio to the width: 200dp wide gives 286dp tall, and 350dp
    // gives 500.5dp.
    val gifHeight = gifWidth * 1.43f

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxWidth()
                .padding(dims.baseSpacing * 2)
        ) {
            Text(
                text = "COUNTRY PICKER",
                style = MaterialTheme.typography.titleLarge.copy(
                    color = MaterialTheme.colorScheme.primary,
                    fontFamily = tvcdFont
                ),
                modifier = Modifier.padding(dims.baseSpacing * 2)
            )

            Text(
                text = "A new way to guess countries!",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(dims.baseSpacing * 2)
            )

            Text(
                text = "Use a text-based picker to guess countries.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )

            GifImage(
                modifier = Modifier
                    .padding(vertical = dims.baseSpacing * 4)
                    .widthIn(max = 500.dp),
                drawable = R.drawable.text_guess,
                width = gifWidth,
                height = gifHeight
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceAround,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dims.baseSpacing * 2)
            ) {
                Text(
                    text = "ENABLE COUNTRY PICKER: ",
                    fontSize = dims.hintFontSize, // Adaptive font size
                    fontFamily = tvcdFont,
                )

                // Toggling writes straight to the settings manager, so turning the picker on or
                // off here holds even if the sheet is then swiped away.
                GameSwitch(
                    checked = settingsManagerRef.shouldUseTextGuess,
                    onCheckedChange = { settingsManagerRef.shouldUseTextGuess = it }
                )
            }

            Text(
                text = "Turn it on/off in Settings.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .padding(bottom = dims.baseSpacing * 2)
            )

            GameButton(
                modifier = Modifier
                    .padding(vertical = dims.baseSpacing * 3 / 2),
                text = "CLOSE",
                onClick = {
                    settingsManagerRef.shouldShowTextGuessMethod = false
                    settingsManagerRef.hasSeenTextGuessMethod = true
                    onDismissRequest()
                }
            )
        }
    }
}
