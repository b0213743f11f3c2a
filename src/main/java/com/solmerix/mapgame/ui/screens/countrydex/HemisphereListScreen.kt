/*
 * Uses the flag-symbol list's layout for the view model's hemisphere map. Each hemisphere key
 * becomes an outlined button in sorted order, and tapping one passes that key string to
 * onNavigateToFilteredList.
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
fun HemisphereListScreen(
    viewModel: GameViewModel,
    onNavigateToFilteredList: (String) -> Unit
) {

    // Only the keys are used. The country lists they map to are never read here.
    val hemispheresToCountries = viewModel.hemispheresToCountries
    val dim = adaptiveDimensions()

    BoxWithConstraints {
        // Side padding of 20% of maxWidth per side leaves the middle 60% for buttons. Unlike the
        // flag-symbol screen, there is no extra vertical padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = maxWidth * 0.2f, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.weight(1f))

            // A natural string sort fixes the button order, independent of the map's iteration
            // order.
            hemispheresToCountries.keys.sorted().forEach { hemisphere ->
                OutlinedGameButton(
                text = hemisphere,
                    onClick = {
                        onNavigateToFilteredList(hemisphere)
                    })
                // This gap is added after each button, including the last.
                Spacer(Modifier.height(dim.baseSpacing * 2f))
            }

            Spacer(modifier = Modifier.weight(1f))

        }
    }
}
