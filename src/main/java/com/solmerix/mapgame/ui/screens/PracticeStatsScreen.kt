/*
 * Shows practice statistics as a scrollable grid of paired, tappable boxes, with a share button
 * below them. Values come from the manager's stats object, and each box formats one of its fields.
 * Tapping any box stores that box's label in explanation and sets showSheet, which makes
 * StatExplanationSheet appear at the bottom of the composable. The sheet's dismiss callback clears
 * showSheet again. The share button builds a plain-text send intent from generateShareData and
 * opens the system chooser.
 */
package com.solmerix.mapgame.ui.screens

import android.content.Intent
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.getTimeStringFromDistance
import com.solmerix.mapgame.viewmodel.PracticeStatsManager

/**
 * Takes the manager as a parameter, reading its stats for display and calling generateShareData
 * only when sharing.
 */
@Composable
fun PracticeStatsScreen(statsManagerRef: PracticeStatsManager) {
    val context = LocalContext.current
    // Every box below reads its value from this one stats reference, taken when the composition
    // runs.
    val state = statsManagerRef.stats
    // The sheet state is remembered here so it survives recomposition, and it is handed to
    // StatExplanationSheet when the sheet is shown.
    val sheetState = rememberModalBottomSheetState()
    val scrollState = rememberScrollState()
    // Any of the boxes sets this to true, and only the sheet's dismiss callback sets it back to
    // false.
    var showSheet by remember { mutableStateOf(false) }
    // Holds the label of the tapped box. Each onTap sets it to the same text as that
    // box's label, so the sheet receives exactly those strings.
    var explanation by remember { mutableStateOf("") }
    // Every row and the button column derive their padding from baseSpacing, mostly doubled.
    val d = adaptiveDimensions()

    Column(
        verticalArrangement = Arrangement.SpaceEvenly,
    ) {
        // weight(1f) gives this column the remaining, bounded height, which verticalScroll needs
        // in order to scroll its content instead of growing without limit.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scrollState)
        ) {
            // Both boxes in a row carry weight(1f), so they split the row's width equally; each of
            // the four rows repeats this layout.
            Row(
                modifier = Modifier.padding(
                    horizontal = d.baseSpacing * 2f,
                    vertical = 0.dp,
                ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                StatsBox(
                    value = state.gamesPlayed.toString(),
                    label = "Games Played",
                    modifier = Modifier.weight(1f),
                    onTap = {
                        explanation = "Games Played"
                        showSheet = true
                    },
                )
                // The percentage is rounded to two decimals with the default locale's formatting,
                // so 66.666 becomes "66.67%".
                StatsBox(
                    value = "%.2f".format(state.winPercentage) + "%",
                    label = "Found %",
                    modifier = Modifier.weight(1f),
                    onTap = {
                        explanation = "Found %"
                        showSheet = true
                    },
                )
            }
            Row(
                modifier = Modifier.padding(
                    horizontal = d.baseSpacing * 2f,
                    vertical = 0.dp,
                ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                StatsBox(
                    value = state.currentStreak.toString(),
                    label = "Streak",
                    modifier = Modifier.weight(1f),
                    onTap = {
                        explanation = "Streak"
                        showSheet = true
                    },
                )
                StatsBox(
                    value = state.longestStreak.toString(),
                    label = "Max Streak",
                    modifier = Modifier.weight(1f),
                    onTap = {
                        explanation = "Max Streak"
                        showSheet = true
                    },
                )
            }
            Row(
                modifier = Modifier.padding(
                    horizontal = d.baseSpacing * 2f,
                    vertical = 0.dp,
                ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Score values go through getLocaleInt rather than toString, unlike the streak and
                // game counts above.
                StatsBox(
                    value = getLocaleInt(state.totalScore),
                    label = "Total Score",
                    modifier = Modifier.weight(1f),
                    onTap = {
                        explanation = "Total Score"
                        showSheet = true
                    },
                )
                StatsBox(
                    value = getLocaleInt(state.averageScore),
                    label = "Average Score",
                    modifier = Modifier.weight(1f),
                    onTap = {
                        explanation = "Average Score"
                        showSheet = true
                    },
                )
            }
            Row(
                modifier = Modifier.padding(
                    horizontal = d.baseSpacing * 2f,
                    vertical = 0.dp,
                ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // This value is shown with plain toString, so no rounding is applied here.
                StatsBox(
                    value = state.averageHintsUsed.toString(),
                    label = "Average Hints Used",
                    modifier = Modifier.weight(1f),
                    onTap = {
                        explanation = "Average Hints Used"
                        showSheet = true
                    },
                )
                StatsBox(
                    value = getTimeStringFromDistance(state.averageTime),
                    label = "Average Time",
                    modifier = Modifier.weight(1f),
                    onTap = {
                        explanation = "Average Time"
                        showSheet = true
                    },
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(d.baseSpacing * 2f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The lambda is remembered per manager and context, so GameButton gets the same
                // instance across recompositions. generateShareData runs inside it, which means
                // the text reflects the stats at the moment of the tap.
                val onShare = remember(statsManagerRef, context) {
                    {
                        val sendIntent: Intent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(
                                Intent.EXTRA_TEXT,
                                statsManagerRef.generateShareData(),
                            )
                            // The MIME type "text/plain" limits the chooser to apps that accept
                            // plain text.
                            type = "text/plain"
                        }
                        // Passing a null title lets the system chooser use its default heading.
                        val shareIntent = Intent.createChooser(sendIntent, null)
                        // The chooser is launched through the composition's local context.
                        context.startActivity(shareIntent)
                    }
                }
                GameButton(
                    modifier = Modifier.fillMaxWidth().padding(d.baseSpacing),
                    text = "SHARE",
                    onClick = onShare,
                )
                Spacer(Modifier.height(d.baseSpacing * 2f))
            }
        }
    }
    // The sheet sits outside the scrolling column and is composed only while showSheet is true.
    // Removing it from composition is what closes it.
    if (showSheet) {
        StatExplanationSheet(
            explanation,
            {
                // Clearing the flag hides the sheet but leaves explanation unchanged until the
                // next tap overwrites it.
                showSheet = false
            },
            sheetState
        )
    }
}
