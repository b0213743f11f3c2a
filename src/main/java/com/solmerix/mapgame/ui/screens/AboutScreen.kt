/*
 * Renders a scrollable about page: a logo, three centered lines of text, and a column of outlined
 * buttons. The first button hands control to the caller through onNavigateToWhatsNew. Each of the
 * others opens a web page through the composition's URI handler. Font size and spacing adapt to
 * the window width class, the screen height in dp and the values returned by adaptiveDimensions.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.window.core.layout.WindowWidthSizeClass
import com.solmerix.mapgame.LocalWindowSizeClass
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton

@Composable
fun AboutScreen(onNavigateToWhatsNew: () -> Unit) {
    // The handler is read here because CompositionLocals can only be read during composition; the
    // button lambdas capture it and call openUri later, on click.
    val uriHandler = LocalUriHandler.current
    
    // Scrolling state and adaptive dimensions
    val scrollState = rememberScrollState()
    val dimensions = adaptiveDimensions()
    
    // Responsive font size bounded by window size class and configuration
    val windowSizeClass = LocalWindowSizeClass.current.windowWidthSizeClass
    val configuration = LocalConfiguration.current
    // Both conditions must hold for the smaller size, and the height check is strict. Compact
    // width at 600dp high gives 12.sp, while compact width at 650dp or a wider class at 500dp
    // gives 14.sp.
    val textFontSize = if (windowSizeClass == WindowWidthSizeClass.COMPACT && configuration.screenHeightDp < 650) {
        12.sp
    } else {
        14.sp
    }
    
    // Padding comes before verticalScroll, so the padding stays fixed around the viewport while
    // the content scrolls inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(dimensions.baseSpacing * 2f)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo takes a quarter of the width left after padding, so it scales with the window
        // instead of having a fixed size.
        Image(
            painter = androidx.compose.ui.res.painterResource(R.drawable.logo),
            contentDescription = "Logo",
            modifier = Modifier.fillMaxWidth(0.25f).align(Alignment.CenterHorizontally)
        )
        // Gaps are multiples of baseSpacing: four units around the text block, two between
        // paragraphs.
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 4f))
        Text("Made by Alex Doe in 2023.", fontSize = textFontSize)
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2f))
        Text(
            "I am also running MapChart, the #1 map-making website and mobile app, in case you are interested in more map stuff.",
            fontSize = textFontSize,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2f))
        Text(
            "For bugs or suggestions, please contact me at contact@games.example.",
            fontSize = textFontSize,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 4f))
        
        // The buttons fill 80% of the width, centered; spacedBy puts buttonSpacing only between
        // buttons, not before the first or after the last.
        Column(
            modifier = Modifier.fillMaxWidth(0.8f),
            verticalArrangement = Arrangement.spacedBy(dimensions.buttonSpacing),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This is the only button that stays in the app; the callback is passed on unwrapped,
            // so the caller decides where it leads.
            OutlinedGameButton(
                text = "What's New",
                icon = androidx.compose.ui.res.painterResource(R.drawable.code),
                onClick = onNavigateToWhatsNew
            )
            // Each remaining button wraps openUri in a lambda, so the page opens only on click and
            // not during composition.
            OutlinedGameButton(
                text = "Contact",
                icon = androidx.compose.ui.res.painterResource(R.drawable.envelope),
                onClick = { uriHandler.openUri("https://games.example?tab=feedback") }
            )
            OutlinedGameButton(
                text = "Web version",
                icon = androidx.compose.ui.res.painterResource(R.drawable.display),
                onClick = { uriHandler.openUri("https://games.example") }
            )
            OutlinedGameButton(
                text = "MapChart",
                icon = androidx.compose.ui.res.painterResource(R.drawable.earth),
                onClick = { uriHandler.openUri("https://charts.example") }
            )
            OutlinedGameButton(
                text = "Privacy Policy",
                icon = androidx.compose.ui.res.painterResource(R.drawable.file_text),
                onClick = { uriHandler.openUri("https://games.example/privacy-app.html") }
            )
            OutlinedGameButton(
                text = "Terms",
                icon = androidx.compose.ui.res.painterResource(R.drawable.clipboard_text),
                onClick = { uriHandler.openUri("https://games.example/terms-app.html") }
            )
        }
    }
}
