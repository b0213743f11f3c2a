/*
 * Draws a themed switch that keeps its own checked state, reset from the caller's value whenever
 * that value changes, and reports each tap through an optional callback.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun GameSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit = {}) {
    // Seeded from checked again whenever the checked argument changes; taps move it in between.
    val checkedState = remember(checked) { mutableStateOf(checked) }
    // Rebuilt only when a different callback is passed; it sets the local state first, so the
    // switch flips even with the default no-op callback, then forwards the new value.
    val changer = remember(onCheckedChange) {
        { checked: Boolean ->
            checkedState.value = checked
            onCheckedChange(checked)
        }
    }

    // Both track colors are secondaryContainer, so only the thumb color shows on versus off.
    Switch(
        checked = checkedState.value,
        onCheckedChange = changer,
        colors = SwitchDefaults.colors(
            checkedThumbColor = MaterialTheme.colorScheme.primary,
            checkedTrackColor = MaterialTheme.colorScheme.secondaryContainer,
            uncheckedThumbColor = MaterialTheme.colorScheme.secondary,
            uncheckedTrackColor = MaterialTheme.colorScheme.secondaryContainer,
        )
    )
}
