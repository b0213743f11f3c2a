/*
 * Shows a set of twists as a horizontal strip of icons, each labelled for accessibility with the
 * twist's display name. When the set fits within maxItemsInEachRow it uses a plain Row; otherwise
 * it uses a FlowRow that wraps after that many icons. Both branches draw icons and gaps the same
 * way.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.utils.getTwistIconResource

@Composable
fun TwistsRow(
    twists: Set<Twist>,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp,
    spacing: Dp = 8.dp,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Center,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    maxItemsInEachRow: Int = Integer.MAX_VALUE,
) {
    // An empty set emits nothing at all, so the caller's modifier, such as padding or background,
    // is not applied either.
    if (twists.isEmpty()) return

    // A single row is enough when all icons fit; otherwise wrap into a flow layout
    if(twists.size <= maxItemsInEachRow) {
        Row(
            modifier = modifier,
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.CenterVertically
        ) {
            twists.forEach { t ->
                Image(
                    painter = painterResource(getTwistIconResource(t, true)),
                    contentDescription = t.displayName,
                    modifier = Modifier.size(iconSize).padding(contentPadding)
                )
                // Gaps go only between icons, so three twists give two spacers, placed in the
                // set's iteration order.
                if (t != twists.last()) {
                    Spacer(modifier = Modifier.width(spacing))
                }
            }
        }
    }
    else {
        // Reached only when the caller passes a limit below the set size: with five twists and a
        // limit of three, the icons wrap as three, then two.
        FlowRow(
            modifier = modifier,
            horizontalArrangement = horizontalArrangement,
            maxItemsInEachRow = maxItemsInEachRow,
        ) {
            // Each icon and its gap form one item, so the gaps don't count toward the row limit.
            twists.forEach { t ->
                Row {
                    Image(
                        painter = painterResource(getTwistIconResource(t, true)),
                        contentDescription = t.displayName,
                        modifier = Modifier.size(iconSize).padding(contentPadding)
                    )
                    if (t != twists.last()) {
                        Spacer(modifier = Modifier.width(spacing))
                    }
                }
            }
        }
    }
}
