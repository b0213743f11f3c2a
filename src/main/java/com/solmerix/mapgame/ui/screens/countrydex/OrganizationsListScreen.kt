/*
 * Lists the organization names held as keys of the view model's organizationsToCountries map as
 * buttons in a two-column grid, and passes the tapped name to onNavigateToFilteredList so the
 * caller can open that organization's filtered list.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.viewmodel.GameViewModel

@Composable
fun OrganizationsListScreen(
    viewModel: GameViewModel,
    onNavigateToFilteredList: (String) -> Unit
) {
    val organizationsToCountries = viewModel.organizationsToCountries
    val dimensions = adaptiveDimensions()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This spacer and the one below have equal weight, so they share any height the grid
        // leaves unused and keep the grid vertically centered.
        Spacer(modifier = Modifier.weight(1f))

        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(dimensions.baseSpacing * 3f),
            verticalArrangement = Arrangement.spacedBy(dimensions.baseSpacing * 2f),
            horizontalArrangement = Arrangement.spacedBy(dimensions.baseSpacing * 3f)
        ) {
            // Sorting fixes the button order however the map iterates; String sorting is
            // case-sensitive, so uppercase names come before lowercase ones.
            val organizations = organizationsToCountries.keys.sorted()
            items(organizations) { org ->
                OutlinedGameButton(
                    text = org,
                    onClick = { onNavigateToFilteredList(org) }
                )
            }
        }

        Spacer(modifier = Modifier.weight(1f))
    }
}
