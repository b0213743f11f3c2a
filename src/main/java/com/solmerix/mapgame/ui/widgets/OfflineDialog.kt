/*
 * Shows a modal card telling the player they are offline, with one or two centered messages and
 * two buttons. "Try again" hands control to onTryAgain, while "Go Back", a tap outside the dialog
 * and the back key all reach onDismissRequest. The dialog stays on screen until the caller stops
 * composing it, so the caller decides what each action does.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.solmerix.mapgame.R

@Composable
fun OfflineDialog(
    onTryAgain: () -> Unit,
    onDismissRequest: () -> Unit,
    firstMessage: String,
    secondMessage: String? = null
) {
    Dialog(onDismissRequest = onDismissRequest) {
        // The card takes the theme's background color instead of the Card default, so it matches
        // the screen behind it.
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("You are offline!", style = MaterialTheme.typography.displaySmall)
                Spacer(modifier = Modifier.height(16.dp))
                Text(firstMessage, textAlign = TextAlign.Center)
                // When secondMessage is null, both its text and its spacer are skipped, so the gap
                // above the buttons stays at the 32dp set below.
                if (secondMessage != null) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(secondMessage, textAlign = TextAlign.Center)
                }
                Spacer(modifier = Modifier.height(32.dp))

                // Both buttons fill 70% of the column's width, measured inside its 16dp padding,
                // so they share one width.
                OutlinedGameButton(
                    Modifier.fillMaxWidth(0.7f),
                    "Try again",
                    icon = painterResource(R.drawable.sync),
                    onClick = onTryAgain
                )

                Spacer(modifier = Modifier.height(16.dp))
                // Passing onDismissRequest here makes "Go Back" behave exactly like dismissing the
                // dialog.
                OutlinedGameButton(
                    Modifier.fillMaxWidth(0.7f),
                    "Go Back",
                    icon = painterResource(R.drawable.arrow_left),
                    onClick = onDismissRequest
                )
            }
        }
    }
}
