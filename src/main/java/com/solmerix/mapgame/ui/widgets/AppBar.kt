/*
 * Draws a centered top app bar with an uppercase title, an optional back arrow and actions from
 * the caller, on appBarColor with a white title. On screens under 650 dp tall it uses a compact
 * look: a fixed 14 sp title and a bar at most 36 dp high.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.ui.screens.appBarColor
import com.solmerix.mapgame.ui.theme.tvcdFont

@Composable
fun AppBar(
    titleText: String,
    showBackButton: Boolean,
    onNavigateUp: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Depends only on screen height in dp, so any screen less than 650 dp tall counts as compact,
    // whatever its orientation.
    val compactPortraitMode: Boolean = LocalConfiguration.current.screenHeightDp < 650

    CenterAlignedTopAppBar(
        title = {
            if (compactPortraitMode) {
                // Compact mode fixes the font size at 14 sp, and the other branch leaves the size
                // to AutosizeText's default.
                AutosizeText(
                    text = titleText.uppercase(), fontFamily = tvcdFont, fontSize = 14.sp
                )
            } else {
                AutosizeText(
                    text = titleText.uppercase(), fontFamily = tvcdFont
                )
            }
        }, modifier = if (compactPortraitMode) modifier.heightIn(max = 36.dp) else modifier,
        navigationIcon = {
            if (showBackButton) {
                // When showBackButton is false, the navigation slot stays empty and onNavigateUp
                // is never called from here.
                IconButton(onClick = onNavigateUp) {
                    Icon(
                        imageVector = Icons.Filled.ArrowBack, contentDescription = null
                    )
                }
            }
        }, actions = actions, colors = TopAppBarDefaults.topAppBarColors(
            containerColor = appBarColor, titleContentColor = Color(0xFFFFFFFF)
        )
    )
}
