/*
 * Shows every language key from the view model as a button in a two-column grid, centred
 * vertically, and passes the tapped language string to the navigation callback.
 */
package com.solmerix.mapgame.ui.screens.countrydex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.viewmodel.GameViewModel

@Composable
fun LanguageListScreen(viewModel: GameViewModel, onNavigateToFilteredList: (String) -> Unit) {
    // Only the keys of this map are used here, so the mapped countries play no part in this
    // screen.
    val languagesToCountries = viewModel.languagesToCountries
    val dimensions = adaptiveDimensions()
    Column(modifier = Modifier.fillMaxSize()) {
        // This spacer and the one after the grid take equal weight, so any height the grid leaves
        // unused is split evenly above and below it.
        Spacer(Modifier.weight(1f))
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(dimensions.baseSpacing * 3),
            verticalArrangement = Arrangement.spacedBy(dimensions.baseSpacing * 2),
            horizontalArrangement = Arrangement.spacedBy(dimensions.baseSpacing * 3)
        ) {
            // Map keys are unique, so each language gets exactly one button; sorted() orders them
            // by natural String order, which is case-sensitive.
            items(languagesToCountries.keys.sorted()) { language ->
                OutlinedGameButton(text = language, onClick = { onNavigateToFilteredList(language) })
            }
        }
        Spacer(Modifier.weight(1f))
    }
}
