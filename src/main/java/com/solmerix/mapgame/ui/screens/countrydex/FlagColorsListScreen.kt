/*
 * Shows one button per flag color name, taken from the keys of the view model's
 * flagColorsToCountries map, laid out alphabetically in a two-column grid. Each button has a
 * circle icon tinted by the local name-to-color lookup. A click hands the raw color name to
 * onNavigateToFilteredList. Equal-weight spacers above and below the grid share the leftover
 * height.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.viewmodel.GameViewModel

// Displays a list of all flag colors, each as a button tinted with that color
@Composable
fun FlagColorsListScreen(
    viewModel: GameViewModel,
    onNavigateToFilteredList: (String) -> Unit
) {
    @Suppress("SpellCheckingInspection")
    fun colorFromString(colorString: String): Color {
        // Matching ignores case, so "Grey" becomes "grey" and maps to Color.Gray. Any name not
        // listed gets Transparent, which leaves that button's circle icon invisible.
        return when (colorString.lowercase()) {
            "red" -> Color.Red
            "green" -> Color.Green
            "blue" -> Color.Blue
            "yellow" -> Color.Yellow
            "black" -> Color.Black
            "white" -> Color.White
            "orange" -> Color(0xFFFFA500)
            "purple" -> Color(0xFF800080)
            "teal" -> Color(0xFF008080)
            "navy" -> Color(0xFF000080)
            "maroon" -> Color(0xFF800000)
            "olive" -> Color(0xFF808000)
            "turquoise" -> Color(0xFF40E0D0)
            "brown" -> Color(0xFF964B00)
            "gray", "grey" -> Color.Gray
            else -> Color.Transparent
        }
    }

    // Only the keys (color names) are read here; the country values are not used on this screen.
    val flagColorMap = viewModel.flagColorsToCountries
    val adaptiveDimensions = adaptiveDimensions()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Equal weights mean each spacer gets half of the unused height.
        Spacer(modifier = Modifier.weight(1f)) // adjust for center
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            contentPadding = PaddingValues(all = adaptiveDimensions.baseSpacing * 3),
            verticalArrangement = Arrangement.spacedBy(adaptiveDimensions.baseSpacing * 2),
            horizontalArrangement = Arrangement.spacedBy(adaptiveDimensions.baseSpacing * 3)
        ) {
            // The String sort is case-sensitive, so "Red" sorts before "blue". It reruns whenever
            // the grid content is rebuilt.
            val sortedColors = flagColorMap.keys.sorted()
            // The key is passed unchanged, not lowercased, to both the button text and the
            // navigation callback.
            items(sortedColors) { color ->
                OutlinedGameButton(
                    text = color,
                    icon = painterResource(R.drawable.circle),
                    iconTint = colorFromString(color),
                    onClick = { onNavigateToFilteredList(color) }
                )
            }
        }
        // This must keep the same weight as the top spacer, or the grid will no longer sit midway.
        Spacer(modifier = Modifier.weight(1f)) // adjust for center
    }
}
