/*
 * Shows a modal card for one CountryInfo: a header with the pixel flag, the upper-cased common
 * name and the official name, then a scrollable block of label/value rows built by InfoLine, then
 * an OK button. Back, an outside tap and OK all call the same onDismiss, and nothing is remembered
 * here, so the caller decides when the dialog is shown.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.solmerix.mapgame.data.CountryInfo
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.utils.getPixelFlag

/**
 * The facts the hints are drawn from, under the country's pixel flag (looked up by its cca2 code).
 */
@Composable
fun CountryInfoDialog(country: CountryInfo, onDismiss: () -> Unit) {
    // getPixelFlag needs a Context to resolve the cca2 code into a drawable id, which
    // painterResource then loads.
    val context = LocalContext.current
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(getPixelFlag(context, country.cca2)),
                    contentDescription = "flag for ${country.name}",
                    modifier = Modifier.height(48.dp)
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(country.name.uppercase(), fontFamily = tvcdFont, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
                Text(country.name_official, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(16.dp))
                // The facts are capped at 360dp and scroll inside that box, so the flag header and
                // OK button stay visible on small screens.
                Column(
                    modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // For a capital named X that is not the largest city the value reads "X (not
                    // the largest city)"; otherwise it is just the name.
                    InfoLine("Capital", country.capital + if (country.capital_not_largest) " (not the largest city)" else "")
                    InfoLine("Continent", country.continents.joinToString())
                    InfoLine("Region", "${country.region} / ${country.subregion}")
                    InfoLine("Hemispheres", country.hemispheres.joinToString())
                    // getLocaleInt formats population and area; area also gets a km² unit.
                    InfoLine("Population", country.population.getLocaleInt())
                    InfoLine("Area", country.area.getLocaleInt() + " km²")
                    InfoLine("Landlocked", if (country.landlocked) "Yes" else "No")
                    // Empty lists show "None" for borders, flag symbols and organizations;
                    // continents, hemispheres, languages and flag colors have no such fallback and
                    // show an empty value.
                    InfoLine("Borders", if (country.borders.isEmpty()) "None" else country.borders.joinToString())
                    InfoLine("Languages", country.languages.joinToString())
                    InfoLine("Currency", "${country.currency} (${country.currency_symbol})")
                    InfoLine("Flag colors", country.flag_colors.joinToString())
                    InfoLine("Flag symbols", if (country.flag_symbols.isEmpty()) "None" else country.flag_symbols.joinToString())
                    InfoLine("Organizations", if (country.organizations.isEmpty()) "None" else country.organizations.joinToString())
                }
                Spacer(modifier = Modifier.height(16.dp))
                GameButton(text = "OK", onClick = onDismiss)
            }
        }
    }
}

/**
 * Puts an orange label in a fixed 110dp column so all values start at the same x; the value takes
 * the rest of the width and wraps, and top alignment keeps the label beside the value's first
 * line.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, color = MGOrange, modifier = Modifier.width(110.dp))
        Text(value, modifier = Modifier.weight(1f))
    }
}
