/*
 * Shows every twist in a fully expanded, scrollable bottom sheet along with the bonus the active
 * ones add. The drawer keeps no selection of its own: taps on unlocked rows go to onToggle, and
 * the rows change only when the caller passes new activeTwists and unlockedTwists sets. progress
 * is called only for locked twists, to fill their bar and count. DONE, like swiping away, just
 * calls onDismiss, since toggles were already reported as they happened.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.utils.getTwistIconResource

/**
 * Picks the twists for the next game. Unlocked twists toggle on tap; locked ones show what unlocks
 * them and the progress, as (current count, target) from progress.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TwistsDrawer(
    activeTwists: Set<Twist>,
    onToggle: (Twist) -> Unit,
    unlockedTwists: Set<Twist>,
    progress: (Twist) -> Pair<Int, Int>,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded opens the sheet at full height instead of stopping half way.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // verticalScroll comes before padding, so the padding scrolls along with the rows.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp).padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("TWISTS", fontSize = 20.sp, fontFamily = tvcdFont, textAlign = TextAlign.Center)
            // With no active twists the sum is 0 and the hint text is shown instead of a bonus.
            val bonus = activeTwists.sumOf { it.points }
            Text(
                if (bonus > 0) "Bonus for the next game: +${bonus.getLocaleInt()}" else "Tap an unlocked twist to turn it on.",
                textAlign = TextAlign.Center
            )
            // Rows follow the enum's declaration order, locked twists included.
            Twist.entries.forEach { twist ->
                val unlocked = unlockedTwists.contains(twist)
                val active = activeTwists.contains(twist)
                // Taps are disabled for locked rows, so onToggle only gets unlocked twists; a
                // twist that is active but not unlocked can't be switched off here.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = unlocked) { onToggle(twist) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Image(
                        painterResource(getTwistIconResource(twist, active, locked = !unlocked)),
                        twist.displayName,
                        modifier = Modifier.size(40.dp)
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        // The title takes the twist's own color when active, even if it is locked;
                        // otherwise white when unlocked and gray when locked.
                        Text(
                            "${twist.displayName.uppercase()}  +${twist.points.getLocaleInt()}",
                            fontFamily = tvcdFont,
                            color = if (active) twist.color else if (unlocked) Color.White else Color.Gray
                        )
                        Text(twist.description, color = if (unlocked) Color.White else Color.Gray)
                        if (!unlocked) {
                            val (current, target) = progress(twist)
                            Text(twist.unlockCriteria, color = Color.Gray, fontSize = 12.sp)
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The target > 0 check avoids dividing by zero, and the clamp
                                // keeps overshoot at a full bar: 3 of 4 gives 0.75, 7 of 5 gives
                                // 1.
                                LinearProgressIndicator(
                                    progress = { if (target > 0) (current.toFloat() / target).coerceIn(0f, 1f) else 0f },
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.primary
                                )
                                // minOf caps the shown count, so 7 of 5 reads "5/5".
                                Text("${minOf(current, target)}/$target", fontSize = 12.sp, color = Color.Gray)
                            }
                        }
                    }
                }
            }
            GameButton(modifier = Modifier, text = "DONE", onClick = onDismiss)
        }
    }
}
