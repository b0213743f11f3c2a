/*
 * Shows the keys of the view model's flag-symbol map as a scrollable column of outlined buttons.
 * Tapping a button passes that symbol string to onNavigateToFilteredList, and the caller does the
 * navigation.
 */
package com.solmerix.mapgame.ui.screens.countrydex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.viewmodel.GameViewModel

@Composable
fun FlagSymbolsListScreen(
    viewModel: GameViewModel,
    onNavigateToFilteredList: (String) -> Unit
) {

    // Only the keys are used here. The countries each symbol maps to are never read by this
    // screen.
    val symbolsToCountries = viewModel.flagSymbolsToCountries
    val dim = adaptiveDimensions()

    BoxWithConstraints {
        // Side padding is 20% of the available width on each side, so the buttons use the middle
        // 60%: at 400dp wide that is 80dp per side and 240dp of content. A second padding adds
        // twice the base spacing above and below.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = maxWidth * 0.2f, vertical = 0.dp)
                .padding(horizontal = 0.dp, vertical = dim.baseSpacing * 2f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.weight(1f))

            // Sorting the keys keeps the buttons in alphabetical order, whatever order the map
            // iterates in.
            symbolsToCountries.keys.sorted().forEach { symbol ->
                OutlinedGameButton(
                    text = symbol,
                    onClick = {
                        onNavigateToFilteredList(symbol)
                    })
                // This gap follows every button, including the last.
                Spacer(Modifier.height(dim.baseSpacing * 2f))
            }

            Spacer(modifier = Modifier.weight(1f))

        }
    }
}
