/*
 * Shows a scrolling column with one outlined button per continent taken from the view model's
 * continent map, sorted by name. Tapping a button passes that continent's name to the navigation
 * callback.
 */
package com.solmerix.mapgame.ui.screens.countrydex

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.viewmodel.GameViewModel

@Composable
fun ContinentsListScreen(
    viewModel: GameViewModel,
    onNavigateToFilteredList: (String) -> Unit
) {
    // Only the map's keys are read here, to label and order the buttons; the country values are
    // not used on this screen.
    val continentsToCountries = viewModel.continentsToCountries
    val dimensions = adaptiveDimensions()
    // BoxWithConstraints supplies maxWidth, which sets a horizontal inset of 20% per side; a 400dp
    // width gives 80dp each side, leaving 240dp for buttons.
    BoxWithConstraints {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = maxWidth * 0.2f)
                .padding(vertical = dimensions.baseSpacing * 2),
        ) {
            Spacer(modifier = Modifier.weight(1f))
            // Sorting the keys as strings fixes the button order whatever order the map returns
            // them in. An empty map leaves only the two weighted spacers.
            continentsToCountries.keys.sorted().forEach { continent ->
                OutlinedGameButton(
                    text = continent,
                ) { onNavigateToFilteredList(continent) }
                // A spacer also follows the last button.
                Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))
            }
            Spacer(modifier = Modifier.weight(1f))
        }
    }

}
