/*
 * Renders the game's hints as a vertical scrolling column, with a spinner in place of the column
 * while the list is empty. HintsList picks, for each index, whether the hint shows as text or as a
 * row of fifteen placeholder squares. It decides this from shownCount, revealMode and the
 * EPHEMERAL twist. HintItem draws one hint from a visibility flag it is given, while
 * RevealableHintItem keeps its own remembered flag that a tap on an eye icon sets.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.data.Hint
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.ui.theme.boldFont

@Composable
fun HintsList(
    hints: List<Hint>,
    shownCount: Int,
    revealMode: Boolean,
    activeTwists: Set<Twist>,
    modifier: Modifier = Modifier
) {
    val hintsScrollState = rememberScrollState()
    val ad = adaptiveDimensions()

    // An empty list is drawn as loading; the spinner fills all available space and does not use
    // the caller's modifier.
    if (hints.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        Column(modifier = modifier.verticalScroll(hintsScrollState)) {
            for (i in hints.indices) {
                // In reveal mode, hints before shownCount show normally, and every later hint
                // starts hidden but can be opened one at a time by the player.
                if (revealMode) {
                    if (i < shownCount) HintItem(hints[i], true, Modifier.padding(ad.hintPadding))
                    else RevealableHintItem(hints[i], Modifier.padding(ad.hintPadding))
                } else {
                    // With the ephemeral twist only the latest shown hint stays visible
                    val visible = when {
                        // For example, shownCount 3 makes only index 2 visible, while shownCount 0
                        // gives -1, which matches no index, so every hint stays hidden.
                        activeTwists.contains(Twist.EPHEMERAL) -> i == shownCount - 1
                        else -> i < shownCount
                    }
                    HintItem(hints[i], visible, Modifier.padding(ad.hintPadding))
                }
            }
        }
    }
}

@Composable
fun HintItem(hint: Hint, visible: Boolean, modifier: Modifier = Modifier) {
    val ad = adaptiveDimensions()
    if (visible) {
        // A hint whose readable text is null draws nothing at all, not even the placeholder
        // squares.
        hint.readable?.let {
            AutosizeText(
                text = it,
                color = Color.White,
                fontFamily = boldFont,
                fontSize = ad.hintFontSize,
                modifier = modifier,
                inlineContent = mapOf(
                    "colorRect" to InlineTextContent(
                        placeholder = Placeholder(
                            width = 16.sp, height = 16.sp,
                            placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                        )
                    ) {
                        // The box fills the 16sp placeholder, so each "colorRect" inline tag in
                        // the text shows as a magenta square centred on the line.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(color = Color.Magenta)
                        )
                    },
                )
            )
        }
    } else {
        Row(modifier = modifier) {
            // Every hidden hint gets the same fifteen squares whatever its text, so hidden rows
            // all have the same width.
            repeat(15) {
                Text("◻️", fontSize = ad.hintFontSize)
            }
        }
    }
}

@Composable
fun RevealableHintItem(hint: Hint, modifier: Modifier = Modifier) {
    // The flag is remembered per call position in the composition and is never set back to false
    // here, so a revealed hint stays revealed across recompositions.
    var visible by remember { mutableStateOf(false) }
    val ad = adaptiveDimensions()
    if (visible) {
        hint.readable?.let {
            AutosizeText(
                text = it,
                color = Color.White.copy(alpha = 0.8f),
                fontFamily = boldFont,
                fontStyle = FontStyle.Italic,
                fontSize = ad.hintFontSize,
                modifier = modifier,
                inlineContent = mapOf(
                    "colorRect" to InlineTextContent(
                        placeholder = Placeholder(
                            width = 16.sp,
                            height = 16.sp,
                            placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                        )
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(color = Color.Magenta)
                        )
                    },
                )
            )
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The caller's modifier, which carries the hint padding, applies only to the squares,
            // so the spacer and icon sit outside that padding.
            Row(modifier = modifier) {
                repeat(15) {
                    Text("◻️", fontSize = ad.hintFontSize)
                }
            }
            Spacer(Modifier.width(8.dp))
            // The density converts the sp font size to dp so the icon matches the height of the
            // squares' text.
            val density = LocalDensity.current
            Icon(
                painter = painterResource(R.drawable.eye),
                contentDescription = "Hint",
                modifier = Modifier
                    .size(with(density) { ad.hintFontSize.toDp() })
                    .clickable {
                        // Writing the state recomposes this item into the text branch; the change
                        // is one-way.
                        visible = true
                    },
                tint = Color.White
            )
        }
    }
}
