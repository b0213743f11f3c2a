/*
 * Draws a bottom toolbar for choosing a country and sending a guess, plus a popup list that
 * filters the view model's country names by search text. CountryPicker keeps no selection or open
 * state of its own: it reads selectedCountry and expanded from the caller and reports changes
 * through callbacks, so the caller must store that state and pass it back in. When expanded, a
 * dimming layer and CountryPickerContent are drawn over the toolbar. Countries already guessed,
 * read from uiState, are shown in gray and ignore taps. Screens at least 600 dp wide scale sizes
 * by 1.3.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.viewmodel.GameViewModel

@Composable
fun CountryPicker(
    viewModel: GameViewModel,
    selectedCountry: String?,
    onSelectedCountryChange: (String) -> Unit,
    expanded: Boolean,
    onExpandedChanged: (Boolean) -> Unit,
    onGuessMade: () -> Unit,
    enabled: Boolean
) {
    val configuration = LocalConfiguration.current
    // For example, a 720 dp wide screen gives 1.3, so the 50 dp field becomes 65 dp tall, while a
    // 599 dp screen keeps 1.0.
    val scale = if (configuration.screenWidthDp >= 600) 1.3f else 1.0f

    // The full-screen Box lets both the toolbar and the popup align to the bottom, and the popup
    // is drawn later so it sits on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // Toolbar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp * scale, vertical = 8.dp * scale),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this field all the width left after the spacer and button. A tap
            // only asks the caller to flip expanded, so nothing opens until the caller passes the
            // new value back.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp * scale)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                    .clickable { onExpandedChanged(!expanded) }
            ) {
                // A null selection shows the placeholder text in gray.
                Text(
                    text = selectedCountry ?: "Select a country...",
                    color = if (selectedCountry == null) Color.Gray else Color.White,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                        .wrapContentSize(Alignment.CenterStart)
                )
            }

            Spacer(Modifier.width(16.dp))

            // The button's enabled state comes only from the caller's flag, and this composable
            // does not check it against the selection.
            GameButton(
                text = "GUESS",
                enabled = enabled,
                onClick = onGuessMade
            )
        }

        // Popup
        if (expanded) {
            // Dim background
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f))
                    .clickable { onExpandedChanged(false) }
            )

            // The 66 dp bottom padding equals the toolbar's 50 dp height plus 8 dp of padding
            // above and below it, so the panel sits just above the toolbar. It is declared after
            // the dimming Box, so taps on the panel do not reach the dim layer's close handler.
            CountryPickerContent(
                viewModel = viewModel,
                onSelectedCountryChange = onSelectedCountryChange,
                onExpandedChanged = onExpandedChanged,
                scale = scale,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 30.dp * scale)
                    .padding(vertical = 66.dp * scale)
            )
        }
    }
}

@Composable
fun CountryPickerContent(
    viewModel: GameViewModel,
    onSelectedCountryChange: (String) -> Unit,
    onExpandedChanged: (Boolean) -> Unit,
    scale: Float,
    modifier: Modifier = Modifier
) {
    // Because this state lives inside the popup content, it is lost when expanded becomes false
    // and the content leaves composition.
    var searchText by remember { mutableStateOf("") }
    // Collecting the state flow recomposes the list whenever guesses change, so gray rows update
    // while the popup is open.
    val uiState by viewModel.uiState.collectAsState() // Usar uiState directamente para guesses en tiempo real

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.9f), RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp * scale)
            .padding(top = 16.dp * scale)
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Search Bar
            TextField(
                value = searchText,
                onValueChange = { searchText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search country") },
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.colors(
                    unfocusedContainerColor = MaterialTheme.colorScheme.background,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )

            Spacer(Modifier.height(8.dp))

            // List
            val filteredCountries = remember(searchText) {
                // The match is a case-insensitive substring test on the sorted names, so "AN"
                // matches both "France" and "Japan".
                if (searchText.isEmpty()) {
                    viewModel.allCountries.keys.sorted()
                } else {
                    viewModel.allCountries.keys.sorted().filter {
                        it.lowercase().contains(searchText.lowercase())
                    }
                }
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp * scale) // Altura fija para el desplegable
            ) {
                // A tap on a country that is already guessed does nothing, and the popup stays
                // open.
                items(filteredCountries) { country ->
                    CountryListItem(
                        country = country,
                        guesses = uiState.game.guesses,
                        onClick = {
                            if (!uiState.game.guesses.contains(country)) {
                                // The name is passed up first and the popup is closed after it.
                                // The search text is cleared as the last step.
                                onSelectedCountryChange(country)
                                onExpandedChanged(false)
                                searchText = "" // Limpiar búsqueda al seleccionar
                            }
                        }
                    )
                }
            }
        }
    }
}

@Composable
fun CountryListItem(
    country: String,
    guesses: List<String>,
    onClick: () -> Unit
) {
    // Same 600 dp threshold as CountryPicker, so the row padding of 10 dp becomes 13 dp on wide
    // screens, matching the panel's scale.
    val configuration = LocalConfiguration.current
    val scale = if (configuration.screenWidthDp >= 600) 1.3f else 1.0f
    val verticalPadding = 10.dp * scale

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp * scale, vertical = verticalPadding)
    ) {
        // Guessed countries are grayed here, while the click guard that blocks them lives in
        // CountryPickerContent.
        Text(
            text = country,
            color = if (guesses.contains(country)) Color.Gray else Color.White
        )
    }
}
