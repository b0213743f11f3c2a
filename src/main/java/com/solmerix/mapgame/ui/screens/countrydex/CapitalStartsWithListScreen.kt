package com.solmerix.mapgame.ui.screens.countrydex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton

/**
 * CapitalStartsWithListScreen: screen for Capitals screen listing
 * all letters of the alphabet which at least one country has as the starting letter
 * to its capitals name
 *
 * @param viewModel GameViewModel to get capital letter list from
 * @param onNavigateToFilteredList called when a specific letter button is pressed
 */
@Composable
fun CapitalStartsWithListScreen(
    viewModel: GameViewModel,
    onNavigateToFilteredList: (letter: String) -> Unit,
) {
    val capitalStartLetters = viewModel.capitalStartsWithToCountries
    val dimensions = adaptiveDimensions()

    // column to show start letters and fill max size in parent screen, and determine spacing
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // spacings on both sides so that the column is centered
        Spacer(modifier = Modifier.weight(1f))

        // list all letters as buttons which go to a list of countries whose capital starts with that letter
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(dimensions.baseSpacing * 3f),
            verticalArrangement = Arrangement.spacedBy(dimensions.baseSpacing * 2),
            horizontalArrangement = Arrangement.spacedBy(dimensions.baseSpacing * 3),
        ) {
            // Keys are sorted here so the buttons always appear in ascending string order,
            // whatever order the map iterates in; non-ASCII letters sort after Z.
            val sortedCapitalStartLetters = capitalStartLetters.keys.sorted()
            // Index-based items look each letter up in the sorted list; an empty map gives an
            // empty grid, leaving only the two spacers.
            items(sortedCapitalStartLetters.size) { index ->
                val letter = sortedCapitalStartLetters[index]
                OutlinedGameButton(text = letter) {
                    // The letter itself is passed as the capitalName argument.
                    onNavigateToFilteredList(letter)
                }
            }
        }
        // Matches the top spacer's weight so leftover height is split evenly; if the grid needs
        // the full height, both spacers get none.
        Spacer(modifier = Modifier.weight(1f))
    }
}
