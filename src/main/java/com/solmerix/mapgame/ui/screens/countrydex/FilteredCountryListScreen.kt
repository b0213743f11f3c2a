/*
 * Draws a world map in which the given countries are filled green and all others dimmed, and lists
 * the same countries as flag buttons below it. The map paths come from the view model's uiState,
 * while flags and country records are looked up in viewModel.allCountries using the strings in
 * countries. Tapping a button stores that name in selectedCountryName, which opens
 * CountryInfoDialog at the end of the composable; dismissing the dialog clears the name again.
 * Scale and offset are computed whenever the canvas size changes and applied in a graphics layer,
 * so paths are drawn in SVG coordinates.
 */
package com.solmerix.mapgame.ui.screens.countrydex

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.solmerix.mapgame.backgroundColor
import com.solmerix.mapgame.defaultColor
import com.solmerix.mapgame.svgHeight
import com.solmerix.mapgame.svgWidth
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.widgets.CountryInfoDialog
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.utils.getDisplayCountryName
import com.solmerix.mapgame.utils.getPixelFlag
import com.solmerix.mapgame.viewmodel.GameViewModel

@Composable
fun FilteredCountryListScreen(viewModel: GameViewModel, countries: List<String>) {
    // Holds the key into allCountries rather than the country object; null means no dialog is
    // shown.
    var selectedCountryName by remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current
    val density = LocalDensity.current
    val uiState by viewModel.uiState.collectAsState()

    // Written by onSizeChanged and read by graphicsLayer, so a resize recomputes the transform
    // without rebuilding the paths; starts at identity until the first size is known.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }

    // Faster lookups for map rendering
    val countrySet = remember(countries) { countries.toSet() }
    // Remembered with no key, so it is built once from defaultColor at 20% alpha and reused for
    // every country that is not in the list.
    val dimmedColor = remember { defaultColor.copy(alpha = 0.2f) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The map is always half as tall as it is wide, e.g. 360dp available gives a
            // 180dp-high canvas.
            val mapHeight = with(density) { (maxWidth.toPx() * 0.5f).toDp() }

            Canvas(
                modifier = Modifier
                    .width(maxWidth)
                    .height(mapHeight)
                    .background(backgroundColor)
                    .onSizeChanged { size ->
                        val scaleX = size.width / svgWidth
                        // Using the smaller ratio fits the whole SVG inside the canvas without
                        // stretching either axis.
                        val scaleY = size.height / svgHeight
                        scale = minOf(scaleX, scaleY)
                        // Centres the scaled map along the axis with spare room, e.g. if the
                        // scaled height leaves 40px unused, y is 20.
                        offset = Offset(
                            x = (size.width - svgWidth * scale) / 2f,
                            y = (size.height - svgHeight * scale) / 2f
                        )
                    }
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = offset.x
                        translationY = offset.y
                        // A top-left origin makes the translation measure from the canvas corner;
                        // with the default centre origin, scaling would pull the map toward the
                        // middle and the offset would misplace it.
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
            ) {
                // Paths are in SVG units; the graphicsLayer above maps them onto the canvas.
                drawContext.canvas.let { canvas ->
                    // Outline every country, then fill it: green if it is in the list, dimmed otherwise
                    uiState.pathsNoLabels.forEach { pathAndCountry ->
                        val paint = Paint()
                        paint.color = pathAndCountry.stroke.toArgb()
                        paint.style = Paint.Style.STROKE
                        // The outline is drawn before the fill on the same path, so the fill
                        // paints over the inner half of the stroke.
                        canvas.nativeCanvas.drawPath(pathAndCountry.path, paint)

                        // Uses the set built from countries, which is rebuilt only when the
                        // countries list changes.
                        if (pathAndCountry.country in countrySet) {
                            paint.color = MGGreen.toArgb() // fill color
                        } else {
                            paint.color = dimmedColor.toArgb() // fill color
                        }
                        paint.style = Paint.Style.FILL
                        canvas.nativeCanvas.drawPath(pathAndCountry.path, paint)
                    }
                }
            }

        }

        Text(
            text = "Tap on a country for more info",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 12.dp),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        BoxWithConstraints(modifier = Modifier
            .fillMaxSize()) {
            // Used only in the single-country case, where 20% padding on each side leaves the
            // button 60% of the width.
            val gridWidth = maxWidth

            // A lone country is shown as one centred button instead of a two-column grid.
            if (countries.size == 1){
                val countryName = countries[0]
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 0.2f * gridWidth),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    OutlinedGameButton(
                        text = getDisplayCountryName(countryName),
                        icon = painterResource(getPixelFlag(context, viewModel.allCountries[countryName]!!.cca2)),
                        iconTint = Color.Unspecified,
                        onClick = {
                            selectedCountryName = countryName
                        }
                    )
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxHeight(),
                    contentPadding = PaddingValues(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    // Sorts by the raw key strings, not by getDisplayCountryName, so button order
                    // follows the keys and may not match the alphabetical order of the labels.
                    items(countries.sorted()) { countryName ->
                        val displayName = getDisplayCountryName(countryName)
                        OutlinedGameButton(
                            text = displayName,
                            icon = painterResource(getPixelFlag(context, viewModel.allCountries[countryName]!!.cca2)),
                            iconTint = Color.Unspecified,
                            onClick = {
                                selectedCountryName = countryName
                            }
                        )
                    }
                }
            }
        }
    }

    // The dialog is composed after the Column, so while a country is selected it appears over the
    // map and grid.
    if (selectedCountryName != null) {
        val selectedCountry = viewModel.allCountries[selectedCountryName]
        // If the stored name has no entry, no dialog appears but selectedCountryName stays set
        // until another button is tapped.
        if (selectedCountry != null) {
            CountryInfoDialog(
                country = selectedCountry,
                onDismiss = {
                    selectedCountryName = null
                }
            )
        }
    }
}
