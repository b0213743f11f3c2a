/*
 * Shows the CountryDex menu as a vertically scrollable column of ten buttons, each sending the
 * given NavController to a "countrydex/..." route for one way of browsing countries. The outer
 * BoxWithConstraints supplies the available height, which sets the side padding of the button
 * group. Spacers split the buttons into three visual groups. The only state held is the scroll
 * position.
 */
package com.solmerix.mapgame.ui.screens.countrydex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.solmerix.mapgame.R
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton

@Composable
fun CountryDexScreen(navController: NavController) {
    // Remembered so the scroll offset survives recomposition; it is not saved, so it starts at the
    // top again once the screen leaves composition.
    val scrollState = rememberScrollState()

    // Measures the incoming constraints so that maxHeight can be read below to size the horizontal
    // padding.
    BoxWithConstraints {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top
        ) {
            // This spacer and the one after the button group both take weight 1f, so any free
            // space the column hands to weighted children is shared equally above and below the
            // buttons.
            Spacer(modifier = Modifier.weight(1f))

            // Side padding is a tenth of the available height, not the width: with a maxHeight of
            // 800.dp, each side gets 80.dp. Vertical padding stays a fixed 16.dp.
            Column(
                modifier = Modifier
                    .padding(horizontal = this@BoxWithConstraints.maxHeight.times(0.1f))
                    .padding(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Every onClick passes a literal route string, and each must match a destination
                // registered in the NavHost, because navigate throws IllegalArgumentException for
                // an unknown route.
                OutlinedGameButton(
                    text = "All Countries",
                    enabled = true,
                    icon = painterResource(id = R.drawable.globe_svg),
                    onClick = {
                        navController.navigate("countrydex/countries")
                    }
                )

                // Added to the 8.dp spacedBy gap on both of its sides, this spacer makes the break
                // after All Countries 8 + 8 + 8 = 24.dp instead of 8.dp, which sets it apart from
                // the geographic group.
                Spacer(modifier = Modifier.height(8.dp))

                OutlinedGameButton(
                    text = "Hemispheres",
                    enabled = true,
                    icon = painterResource(id = R.drawable.contrast),
                    onClick = {
                        navController.navigate("countrydex/hemispheres")
                    }
                )

                OutlinedGameButton(
                    text = "Continents",
                    enabled = true,
                    icon = painterResource(id = R.drawable.dice),
                    onClick = {
                        navController.navigate("countrydex/continents")
                    }
                )

                OutlinedGameButton(
                    text = "Regions",
                    enabled = true,
                    icon = painterResource(id = R.drawable.map),
                    onClick = {
                        navController.navigate("countrydex/regions")
                    }
                )

                // Gives the same 24.dp break, separating Hemispheres, Continents and Regions from
                // the attribute buttons that follow.
                Spacer(modifier = Modifier.height(8.dp))

                OutlinedGameButton(
                    text = "Flag Colors",
                    enabled = true,
                    icon = painterResource(id = R.drawable.palette),
                    onClick = {
                        navController.navigate("countrydex/flagcolors")
                    }
                )

                OutlinedGameButton(
                    text = "Flag Symbols",
                    enabled = true,
                    icon = painterResource(id = R.drawable.star),
                    onClick = {
                        navController.navigate("countrydex/flagsymbols")
                    }
                )

                OutlinedGameButton(
                    text = "Currencies",
                    enabled = true,
                    icon = painterResource(id = R.drawable.coin),
                    onClick = {
                        navController.navigate("countrydex/currencies")
                    }
                )

                OutlinedGameButton(
                    text = "Languages",
                    enabled = true,
                    icon = painterResource(id = R.drawable.bubble),
                    onClick = {
                        navController.navigate("countrydex/languages")
                    }
                )

                OutlinedGameButton(
                    text = "Organizations",
                    enabled = true,
                    icon = painterResource(id = R.drawable.office),
                    onClick = {
                        navController.navigate("countrydex/organizations")
                    }
                )

                // Misc is the last of the ten buttons. All of them pass enabled = true, so this
                // screen has no disabled state.
                OutlinedGameButton(
                    text = "Misc",
                    enabled = true,
                    icon = painterResource(id = R.drawable.asterisk),
                    onClick = {
                        navController.navigate("countrydex/misc")
                    }
                )
            }

            // Bottom counterpart of the weighted spacer above the button group.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
