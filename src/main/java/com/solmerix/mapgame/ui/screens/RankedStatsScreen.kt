/*
 * Renders the ranked statistics screen from the stats held by a RankedStatsManager. It shows six
 * tappable stat boxes in three rows of two, then a game history button, all inside one scrollable
 * column. Tapping a box stores its label in sheetTitle and sets showSheet. The explanation sheet
 * for that label is then composed below the layout, and dismissing it clears showSheet.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.getTimeStringFromDistance
import com.solmerix.mapgame.viewmodel.RankedStatsManager

@Composable
fun RankedStatsScreen(statsManagerRef: RankedStatsManager, onHistoryClick: () -> Unit = {}) {
    // Stats are read on each composition of this function, so each box shows whatever the manager
    // holds at that moment.
    val stats = statsManagerRef.stats
    // The sheet state is remembered, so the same state object is reused each time the sheet opens
    // rather than being rebuilt per tap.
    val sheetState = rememberModalBottomSheetState()
    val scrollState = rememberScrollState()

    // Which stat's explanation sheet is shown
    var showSheet by remember { mutableStateOf(false) }
    // Each tap handler assigns this title before setting showSheet, so an open sheet always
    // receives one of the six box labels.
    var sheetTitle by remember { mutableStateOf("") }
    val dimensions = adaptiveDimensions()

    Column(
        verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.Start
    ) {
        // The weight gives the inner column the outer column's remaining height, which gives
        // verticalScroll a bounded viewport when the content grows taller than the screen.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Row 1: Games Played & Found %
            Row(
                modifier = Modifier.padding(horizontal = dimensions.baseSpacing * 2f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The trailing lambda is the tap handler; every box passes its own label text as
                // the sheet title.
                StatsBox(
                    value = stats.gamesPlayed.toString(),
                    label = "Games Played",
                    modifier = Modifier.weight(1f),
                ) { sheetTitle = "Games Played"; showSheet = true }

                // The value is printed as is with two decimals, for example 66.666 becomes
                // "66.67%", so winPercentage must already be on a 0 to 100 scale.
                StatsBox(
                    value = "%.2f".format(stats.winPercentage) + "%",
                    label = "Found %",
                    modifier = Modifier.weight(1f),
                ) { sheetTitle = "Found %"; showSheet = true }
            }

            // Row 2: Total Score & Average Score
            Row(
                modifier = Modifier.padding(horizontal = dimensions.baseSpacing * 2f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                StatsBox(
                    value = getLocaleInt(stats.totalScore),
                    label = "Total Score",
                    modifier = Modifier.weight(1f),
                ) { sheetTitle = "Total Score"; showSheet = true }

                StatsBox(
                    value = getLocaleInt(stats.averageScore),
                    label = "Average Score",
                    modifier = Modifier.weight(1f),
                ) { sheetTitle = "Average Score"; showSheet = true }
            }

            // Row 3: Hints & Time
            Row(
                modifier = Modifier.padding(horizontal = dimensions.baseSpacing * 2f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Unlike Found %, this value uses plain toString with no rounding or locale
                // formatting.
                StatsBox(
                    value = stats.averageHintsUsed.toString(),
                    label = "Average Hints Used",
                    modifier = Modifier.weight(1f),
                ) { sheetTitle = "Average Hints Used"; showSheet = true }

                StatsBox(
                    value = getTimeStringFromDistance(stats.averageTime),
                    label = "Average Time",
                    modifier = Modifier.weight(1f),
                ) { sheetTitle = "Average Time"; showSheet = true }
            }

            // --- BOTTOM ACTIONS ---
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dimensions.baseSpacing * 2.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The button spans 70% of the column's width, centred by the column's horizontal
                // alignment.
                OutlinedGameButton(
                    modifier = Modifier.fillMaxWidth(0.7f).padding(dimensions.baseSpacing),
                    text = "GAME HISTORY",
                    onClick = { onHistoryClick() }
                )
                // This trailing spacer adds room below the button at the end of the scrolled
                // content.
                Spacer(Modifier.height(dimensions.baseSpacing * 2f))
            }
        }
    }

    // The sheet is composed outside the scrolling column, so it does not scroll with the stats,
    // and it leaves composition as soon as onDismissRequest sets showSheet to false.
    if (showSheet) {
        StatExplanationSheet(
            statToExplain = sheetTitle,
            onDismissRequest = { showSheet = false },
            sheetState = sheetState
        )
    }
}
