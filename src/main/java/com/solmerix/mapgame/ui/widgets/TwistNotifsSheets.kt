/*
 * Shows bottom-sheet notices about twists: a nudge to play one more ranked game, an announcement
 * that twists are available, a scrollable list of every twist, and a list of newly unlocked
 * twists. Each public sheet takes an onDismiss callback and passes it both to the sheet's own
 * dismiss request and to its confirm button, so the caller decides whether the sheet stays shown.
 * TwistsAvailableSheet keeps one local flag that opens TwistsInfoSheet as a second sheet. The info
 * sheet and the unlocks sheet draw each twist through TwistDescriptionRow, and only the unlocks
 * sheet turns off its unlock line.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solmerix.mapgame.R
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.utils.getTwistIconResource

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TwistNudgeSheet(onDismiss: () -> Unit) {
    // With skipPartiallyExpanded false, the sheet state allows a half-open resting position as
    // well as fully expanded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp).padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Image(painterResource(R.drawable.potion), "Potion", modifier = Modifier.size(50.dp))
            Text("SOMETHING'S BREWING...", fontSize = 18.sp, fontFamily = tvcdFont, textAlign = TextAlign.Center)
            Text("Play one more ranked game to discover what's new!", textAlign = TextAlign.Center)
            GameButton(modifier = Modifier, text = "GOT IT!", onClick = onDismiss)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TwistsAvailableSheet(onDismiss: () -> Unit) {
    // Remembered inside this composable, so the flag starts false each time the announcement sheet
    // enters composition and is lost when it leaves.
    var showTwistsInfo by remember { mutableStateOf(false) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp).padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // Uses every Twist entry as a set, not only unlocked ones, so the row previews all
            // twists.
            TwistsRow(Twist.entries.toSet(), iconSize = 30.dp, spacing = 10.dp)
            Text("TWISTS ARE HERE!", fontSize = 20.sp, fontFamily = tvcdFont, textAlign = TextAlign.Center)
            Text("Congratulations! You can now start your quest for unlocking Twists!", textAlign = TextAlign.Center)
            // Only sets the local flag and never calls onDismiss, so the announcement sheet stays
            // open while the info sheet is shown.
            OutlinedGameButton(
                text = "LEARN MORE",
                icon = painterResource(R.drawable.potion),
                iconTint = Color.Unspecified,
                onClick = { showTwistsInfo = true }
            )
            GameButton(modifier = Modifier, text = "AWESOME!", onClick = onDismiss)
        }
    }
    // Composed beside the ModalBottomSheet rather than inside its content. Dismissing the info
    // sheet only clears the flag, and the announcement stays until its own dismiss path runs.
    if (showTwistsInfo) TwistsInfoSheet(onDismiss = { showTwistsInfo = false })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TwistsInfoSheet(onDismiss: () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // verticalScroll comes before padding, so the 24dp and extra bottom padding are part of
        // the scrolled content and scroll with it.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp).padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("TWISTS", fontSize = 20.sp, fontFamily = tvcdFont, textAlign = TextAlign.Center)
            Text(
                "Twists change how a ranked game plays. Turn them on with the potion before a game: each active twist adds its points to your score.",
                textAlign = TextAlign.Center
            )
            // Every twist with what it does, what it is worth and how it is unlocked.
            Twist.entries.forEach { twist -> TwistDescriptionRow(twist) }
            GameButton(modifier = Modifier, text = "GOT IT!", onClick = onDismiss)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewTwistUnlocksSheet(twists: Set<Twist>, onDismiss: () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp).padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            TwistsRow(twists, iconSize = 40.dp, spacing = 10.dp)
            // Only a size above one gives the plural heading. A single twist gets the singular
            // heading, and so does an empty set, which shows no rows below it.
            Text(
                if (twists.size > 1) "NEW TWISTS UNLOCKED!" else "NEW TWIST UNLOCKED!",
                fontSize = 20.sp, fontFamily = tvcdFont, textAlign = TextAlign.Center
            )
            // Passes showUnlockCriteria = false, so each row shows its name, points and
            // description but no "Unlock:" line.
            twists.forEach { twist -> TwistDescriptionRow(twist, showUnlockCriteria = false) }
            GameButton(modifier = Modifier, text = "AWESOME!", onClick = onDismiss)
        }
    }
}

@Composable
private fun TwistDescriptionRow(twist: Twist, showUnlockCriteria: Boolean = true) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Image(painterResource(getTwistIconResource(twist, true)), twist.displayName, modifier = Modifier.size(36.dp))
        // weight(1f) gives the text column the width left after the 36dp icon and 12dp gap, so
        // long descriptions wrap instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            // Joins the uppercased name and the points value formatted by getLocaleInt, separated
            // by two spaces. For example, a twist named Storm gives "STORM  +" followed by its
            // formatted points, drawn in the twist's color.
            Text("${twist.displayName.uppercase()}  +${twist.points.getLocaleInt()}", fontFamily = tvcdFont, color = twist.color)
            Text(twist.description)
            // Defaults to true, so TwistsInfoSheet, which passes only the twist, shows how each
            // twist is unlocked.
            if (showUnlockCriteria) {
                Text("Unlock: ${twist.unlockCriteria}", color = Color.Gray, fontSize = 12.sp)
            }
        }
    }
}
