package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One shared lambda instance draws the list's header row, so every pass reuses it rather than
 * building a new one. The LazyItemScope receiver is unused.
 */
internal object `ComposableSingletons$GameListTabKt` {
    // Header row of the game list table
    internal val `lambda$-1527242290`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1527242290, false, @Composable { _: LazyItemScope ->
        Row(
            modifier = Modifier
                .padding(vertical = 4.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Weights are relative shares of the row width. They total 615, so "#" gets 40/615,
            // about 6.5% of the width.
            TableCell(
                text = "#",
                weight = 40f,
                header = true
            )
            TableCell(
                text = "Date",
                weight = 95f,
                header = true
            )
            TableCell(
                text = "Won?",
                weight = 50f,
                header = true
            )
            TableCell(
                text = "Score",
                weight = 80f,
                header = true
            )
            TableCell(
                text = "Hints",
                weight = 50f,
                header = true
            )
            TableCell(
                text = "Time",
                weight = 60f,
                header = true
            )
            // Country and Twists get the widest columns, each 120/615 of the row, about 19.5%.
            TableCell(
                text = "Country",
                weight = 120f,
                header = true
            )
            TableCell(
                text = "Twists",
                weight = 120f,
                header = true
            );
        }
    })
}
