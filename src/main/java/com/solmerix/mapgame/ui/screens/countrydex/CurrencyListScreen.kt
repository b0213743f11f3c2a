/*
 * Shows a vertically scrolling column of full-width buttons, one for each currency key in the view
 * model's currency-to-countries map. Each button is labelled with the currency's symbol and code.
 * Tapping a button passes that currency code to the navigation callback.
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

import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.viewmodel.GameViewModel

@Composable
fun CurrencyListScreen(
    viewModel: GameViewModel,
    onNavigateToFilteredList: (String) -> Unit
) {

    val currenciesToCountries = viewModel.currenciesToCountries
    val currencyToCurrencySymbol = viewModel.currencyToCurrencySymbol


    val dimensions = adaptiveDimensions()

    // BoxWithConstraints supplies maxWidth, so each side is padded by 20% of the available width.
    BoxWithConstraints {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = maxWidth * 0.2f)
                .padding(vertical = dimensions.baseSpacing * 2f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.weight(1f))

            // Keys are sorted by natural string order, so the button order does not depend on the
            // map's iteration order.
            currenciesToCountries.keys.sorted().forEach { currency ->
                val curr = currencyToCurrencySymbol.get(currency) ?: ""
                val buttonText = "$curr $currency"
                OutlinedGameButton(
                    text = buttonText,
                    fillMaxWidth = true,
                    onClick = {
                        onNavigateToFilteredList(currency)
                    }
                )
                // This gap also follows the last button, which adds to the bottom padding.
                Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2f))
            }

            Spacer(modifier = Modifier.weight(1f))
        }
    }

}
