/*
 * Shows a scrollable column of three full-width outlined buttons, each of which only invokes the
 * navigation callback the caller passed in for its list. The screen keeps no state beyond the
 * scroll position. Its side margins scale with the available width, and its vertical spacing comes
 * from the adaptive dimensions.
 */
package com.solmerix.mapgame.ui.screens.countrydex

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton

@Composable
fun MiscListScreen(
    onNavigateToLandlockedList: () -> Unit,
    onNavigateToCapitalNotLargestList: () -> Unit,
    onNavigateToCapitalStartsWithList: () -> Unit
) {
    // Supplies baseSpacing, which is doubled both for the column's top and bottom padding and for
    // the gaps between buttons.
    val dimensions = adaptiveDimensions()

    // Gives access to maxWidth so the side padding follows the screen. For example, a 400dp width
    // leaves 80dp on each side and 240dp for the buttons.
    BoxWithConstraints {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = maxWidth * 0.2f)
                .padding(vertical = dimensions.baseSpacing * 2f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.weight(1f))
            OutlinedGameButton(
                text = "Landlocked Countries",
                fillMaxWidth = true,
                onClick = onNavigateToLandlockedList
            )
            // Uses the same doubled baseSpacing gap between each pair of buttons, so their spacing
            // stays consistent with the outer vertical padding.
            Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2f))
            OutlinedGameButton(
                text = "Capital Not Largest",
                fillMaxWidth = true,
                onClick = onNavigateToCapitalNotLargestList
            )
            Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2f))
            OutlinedGameButton(
                text = "Capital Starts With",
                fillMaxWidth = true,
                onClick = onNavigateToCapitalStartsWithList
            )
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
