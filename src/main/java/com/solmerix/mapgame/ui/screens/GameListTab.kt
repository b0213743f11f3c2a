/*
 * Shows the player's past games from the stats manager as a table, with the newest game first. A
 * header row and one row per game pass the same fixed width to each column, so the columns line up
 * by position. TableCell draws each text cell, and TwistsCell draws the twists column as icons.
 * The table scrolls both vertically and sideways inside a column that fills the screen.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.getTimeStringFromDistance
import com.solmerix.mapgame.utils.getTwistIconResource
import com.solmerix.mapgame.viewmodel.StatsManager

@Composable
fun GameListTab(statsManagerRef: StatsManager) {
    val stats = statsManagerRef.stats
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceEvenly,
    ) {

        // The horizontal scroll lets the table be wider than the screen. The header widths add up
        // to 615 dp before padding, so narrow screens scroll sideways instead of squeezing
        // columns.
        LazyColumn(modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .horizontalScroll(rememberScrollState())) {
            // Header row
            item {
                // The header widths must match the widths used in the game rows below, column by
                // column; changing one list without the other misaligns the table.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    TableCell("#", 40f, highlight = true)
                    TableCell("Date", 95f, highlight = true)
                    TableCell("Won?", 50f, highlight = true)
                    TableCell("Score", 80f, highlight = true)
                    TableCell("Hints", 50f, highlight = true)
                    TableCell("Time", 60f, highlight = true)
                    TableCell("Country", 120f, highlight = true)
                    TableCell("Twists", 120f, highlight = true)
                }
            }

            // Game rows
            val sortedGames = stats.games.sortedByDescending { it.gameNumber }
            // Sorting by descending gameNumber puts the newest game at the top, so games numbered
            // 3, 1, 2 show as 3, 2, 1. The sort is stable, so games with the same number keep
            // their stored order.
            items(sortedGames) { game ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    TableCell(game.gameNumber.toString(),40f)
                    TableCell(game.date, 95f)
                    // The win flag is shown as a check mark or a cross emoji rather than as text.
                    TableCell(if (game.didWin) "✅" else "❌", 50f)
                    // The score and time go through the shared formatting helpers, so their
                    // display matches wherever else those helpers are used.
                    TableCell(getLocaleInt(game.score), 80f)
                    TableCell(game.hintsUsed.toString(), 50f)
                    TableCell(getTimeStringFromDistance(game.time), 60f)
                    TableCell(game.countryToGuess, 120f)
                    TwistsCell(game.twists, 120f)
                }
            }
        }
    }
}

/**
 * Applying the width before the padding keeps the 4 dp padding inside the given width, so the
 * header and row cells take the same space. The highlight flag switches both the colour and the
 * weight together, which marks the header cells.
 */
@Composable
fun TableCell(
    text: String,
    cellWidth : Float,
    modifier: Modifier = Modifier,
    highlight: Boolean = false
) {
    Text(
        text = text,
        modifier = modifier
            .width(cellWidth.dp)
            .padding(4.dp),
        color = if (highlight) MGOrange else Color.White,
        fontSize = 14.sp,
        fontWeight = if (highlight) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

/**
 * An empty set still fills the full width with a "-", so the columns after it stay aligned.
 */
@Composable
private fun TwistsCell(twists: Set<Twist>, cellWidth : Float) {
    if (twists.isEmpty()) {
        // Show "-" if no twists
        Text(
            text = "-",
            modifier = Modifier
                .width(cellWidth.dp)
                .padding(4.dp),
            color = Color.White,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    } else {
        // Render twist icons
        Row(
            modifier = Modifier
                .width(cellWidth.dp)
                .padding(4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Each twist gets a 24 dp icon, and its description serves as the accessibility label.
            // With a 120 dp cell less 8 dp of padding, about four icons fit on one line.
            twists.forEach { twist ->
                Image(
                    painter = painterResource(id = getTwistIconResource(twist, true)),
                    contentDescription = twist.description,
                    modifier = Modifier
                        .width(24.dp)
                        .height(24.dp)
                )
            }
        }
    }
}
