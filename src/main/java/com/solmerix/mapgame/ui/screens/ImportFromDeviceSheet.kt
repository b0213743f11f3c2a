/*
 * Shows a modal bottom sheet where the user types a code from another device and hands it to the
 * caller. The typed text lives only in local remembered state. The caller receives it, trimmed,
 * through onImportFill when the button is pressed, and onDismiss then closes the sheet. Closing
 * the sheet any other way calls onDismiss without passing the code. The sheet does no parsing,
 * checking or merging; what the code means is up to onImportFill.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solmerix.mapgame.ui.widgets.GameButton

// ---------------------------------------------------------------------------
// Import-from-device sheet
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportFromDeviceSheet(
    onImportFill: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts empty each time the sheet enters composition, so reopening it after it has left
    // composition shows a blank field.
    var importCode by remember { mutableStateOf("") }

    // Swiping the sheet down or tapping outside calls onDismiss directly and skips onImportFill.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Import your daily stats from another device",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                "Scan the QR code from your other device with this device's camera, or enter the code below:",
                textAlign = TextAlign.Center,
            )
            // Each keystroke replaces importCode, which recomposes the field and re-evaluates
            // whether the button is enabled; autocorrect and capitalization are off so the
            // keyboard does not alter the typed code.
            OutlinedTextField(
                value = importCode,
                onValueChange = { importCode = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Enter code manually") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                ),
                singleLine = true,
            )
            Text(
                "Your stats on this device will be merged with the stats from the other device.",
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            // The enabled check uses the untrimmed text, so an input of only spaces, such as two
            // blanks, enables the button and passes an empty string to onImportFill; onImportFill
            // runs before onDismiss.
            GameButton(
                modifier = Modifier.fillMaxWidth(),
                text = "IMPORT",
                enabled = importCode.isNotEmpty(),
                onClick = {
                    onImportFill(importCode.trim())
                    onDismiss()
                },
            )
            // The button ends up 72dp above the column's bottom edge: 16dp of spacing, plus this
            // 32dp spacer, plus 24dp of padding.
            Spacer(Modifier.height(32.dp))
        }
    }
}
