/*
 * Stacks three full-width buttons in the middle of a full-screen column and forwards each press to
 * the matching callback; the screen holds no state, so what a press does is decided entirely by
 * the caller.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.backgroundColor
import com.solmerix.mapgame.ui.widgets.GameButton

/**
 * The game modes: each button sets its mode on the view model and opens its game route.
 */
@Composable
fun PlayScreen(onToday: () -> Unit, onPractice: () -> Unit, onRanked: () -> Unit) {
    val dimensions = adaptiveDimensions()
    // spacedBy with CenterVertically keeps buttonSpacing between the buttons and centres the whole
    // group vertically instead of spreading it over the screen height.
    Column(
        modifier = Modifier.fillMaxSize().background(backgroundColor).padding(dimensions.baseSpacing),
        verticalArrangement = Arrangement.spacedBy(dimensions.buttonSpacing, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        GameButton(modifier = Modifier.fillMaxWidth(), text = "TODAY", onClick = onToday)
        GameButton(modifier = Modifier.fillMaxWidth(), text = "PRACTICE", onClick = onPractice)
        GameButton(modifier = Modifier.fillMaxWidth(), text = "RANKED", onClick = onRanked)
    }
}
