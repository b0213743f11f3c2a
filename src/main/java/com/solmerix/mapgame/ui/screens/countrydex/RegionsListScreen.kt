/*
 * Shows a scrolling column of buttons, one for each key of the view model's region-to-countries
 * map, in sorted order. Tapping a button passes that region's name to the navigation callback.
 * Spacing comes from adaptiveDimensions, so it scales with the device.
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
fun RegionsListScreen(viewModel: GameViewModel, onNavigateToFilteredList: (String) -> Unit) {
    val regions = viewModel.regionsToCountries
    val dimensions = adaptiveDimensions()
    // BoxWithConstraints is used so that maxWidth is available for the padding below.
    BoxWithConstraints {
        val columnModifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = maxWidth * 0.2f)
            .padding(vertical = dimensions.baseSpacing * 2)
        Column(modifier = columnModifier) {

            Spacer(modifier = Modifier.weight(1f))
            // Sorting makes the button order alphabetical, whatever order the map iterates in. The
            // region string is both the label and the navigation argument.
            regions.keys.sorted().forEach { region ->
                OutlinedGameButton(
                    text = region,
                    onClick = { onNavigateToFilteredList(region) }
                )
                Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))
            }
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
