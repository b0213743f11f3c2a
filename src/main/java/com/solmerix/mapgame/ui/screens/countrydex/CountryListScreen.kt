/*
 * Shows every country in the view model's allCountries map as a two-column grid of flag buttons,
 * ordered by sorted map key. Tapping a button stores that key in local state, which opens a
 * CountryInfoDialog until its dismiss callback sets the state back to null.
 */
package com.solmerix.mapgame.ui.screens.countrydex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.ui.widgets.CountryInfoDialog
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.utils.getDisplayCountryName
import com.solmerix.mapgame.utils.getPixelFlag
import com.solmerix.mapgame.viewmodel.GameViewModel

@Composable
fun CountryListScreen(viewModel: GameViewModel) {
    // Holds the map key of the tapped country, and null while no dialog is open; remember keeps it
    // across recompositions.
    var selectedCountryName by remember { mutableStateOf<String?>(null) }

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // Order follows the sorted keys, not the names shown on the buttons, so display names may
        // not appear alphabetically.
        val allNames = viewModel.allCountries.keys.sorted()
        items(allNames.size) { index ->
            val name = allNames[index]
            OutlinedGameButton(
                onClick = { selectedCountryName = name },
                text = getDisplayCountryName(name),
                icon = painterResource(getPixelFlag(LocalContext.current, viewModel.allCountries[name]!!.cca2)),
                iconTint = Color.Unspecified
            )
        }
    }

    // Show the details dialog for the selected country
    if (selectedCountryName != null) {
        // If the key is no longer in the map, no dialog is shown and the selection stays set.
        viewModel.allCountries[selectedCountryName]?.let { info ->
            CountryInfoDialog(country = info) { selectedCountryName = null }
        }
    }
}
