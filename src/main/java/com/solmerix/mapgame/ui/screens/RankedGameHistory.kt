/*
 * Shows ranked play history as a scrolling table, one row per session of three games.
 * groupedSessions sorts the games held by the stats manager by date and folds each full group of
 * three into a display record, which the screen lays out as a fixed header row followed by one row
 * per record. Every column width is a multiple of a twelfth of the screen width, and the header
 * and data rows use the same multipliers in the same order so the columns line up.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.dateFormat
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.widgets.AutosizeText
import com.solmerix.mapgame.ui.widgets.TwistsRow
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.getTimeStringFromDistance
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.RankedStatsManager
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
fun RankedGameHistoryScreen(statsManagerRef: RankedStatsManager, gameViewModel: GameViewModel) {
    val conf = LocalConfiguration.current
    // On a 360dp wide screen baseWidth is 30dp and the gap between cells is 5dp, so the Score
    // column gets 66dp.
    val baseWidth = (conf.screenWidthDp.dp / 12f)
    val padding = (baseWidth / 6f)

    Column(
        modifier = Modifier.fillMaxSize().padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            item {
                // Header widths mirror the data row below; changing one multiplier without the
                // other shifts the columns out of line.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(padding), modifier = Modifier.fillMaxWidth()) {
                    TableCell("Date", baseWidth * 1.5f, true)
                    TableCell("Won?", baseWidth * 1.2f, true)
                    TableCell("Score", baseWidth * 2.2f, true)
                    TableCell("Avg Hints", baseWidth * 1.1f, true)
                    TableCell("Avg Time", baseWidth * 1.1f, true)
                    TableCell("Countries", baseWidth * 1.5f, true)
                    TableCell("Twists", baseWidth * 2.5f, true)
                }
            }

            // Grouping is redone each time this list content is built, reading the current games
            // from the stats manager.
            val list = groupedSessions(statsManagerRef.stats.games, gameViewModel)
            items(list) { h ->
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(padding), modifier = Modifier.fillMaxWidth()) {
                    // Every "/20" in the date text becomes "/", so a year written as 2024 after a
                    // slash shows as 24.
                    TableCell(h.date.replace("/20","/"), baseWidth * 1.5f)
                    TableCell(h.wins, baseWidth * 1.2f)
                    TableCell(getLocaleInt(h.avgScore), baseWidth * 2.2f)
                    TableCell(h.avgHints, baseWidth * 1.1f)
                    TableCell(h.avgTime, baseWidth * 1.1f)
                    TableCell(h.countries, baseWidth * 1.5f)
                    RankedTwistsCell(h.twists, baseWidth * 2.5f)
                }
            }
        }
    }
}

@Composable
private fun TableCell(s: String, w: Dp, header: Boolean = false) {
    // Header cells are drawn in the theme orange and data cells in white, both centred in the
    // given width with no horizontal padding.
    AutosizeText(
        s, Modifier.width(w).padding(horizontal = 0.dp, vertical = 4.dp),
        if (header) MGOrange else Color.White, textAlign = TextAlign.Center
    )
}

@Composable
private fun RankedTwistsCell(set: Set<Twist>, w: Dp) {
    // A session with no twists shows a single dash so the column is never blank.
    if (set.isEmpty()) {
        Text("-", color = Color.White, fontSize = 14.sp, modifier = Modifier.width(w).padding(4.dp), textAlign = TextAlign.Center)
    } else {
        TwistsRow(set, Modifier.width(w).padding(2.dp), iconSize = 16.dp, spacing = 1.dp, maxItemsInEachRow = 3)
    }
}

// Ranked sessions are groups of three games, newest first; incomplete groups are skipped.
private fun groupedSessions(games: List<Game>, gameViewModel: GameViewModel): List<RankedSessionDisplay> {
    // Dates are parsed with the app-wide dateFormat pattern, and a date that does not match it
    // throws; games sharing a date keep their input order because the sort is stable.
    val sorted = games.sortedByDescending { LocalDate.parse(it.date, DateTimeFormatter.ofPattern(dateFormat)) }
    val out = mutableListOf<RankedSessionDisplay>()
    // Steps over positions in threes, newest first, from the offset that lines the groups up with
    // the oldest game. The newest games that make no full group are skipped, so 7 games give 2
    // sessions and the newest game is not shown.
    for (i in sorted.size % 3 until sorted.size step 3) {
        val batch = sorted.subList(i, minOf(i+3, sorted.size))
        if (batch.size == 3) {
            // The date and twists come from the first game, the newest in the group. Averages use
            // integer division, so scores 100, 200 and 250 sum to 550 and show as 183. Two wins
            // give "2/3 " and three give "3/3 🏆".
            out.add(RankedSessionDisplay(
                date = batch.first().date,
                wins = "${batch.count { it.didWin }}/3 ${if (batch.all { it.didWin }) "🏆" else ""}",
                avgScore = batch.sumOf { it.score } / 3,
                avgHints = (batch.sumOf { it.hintsUsed } / 3).toString(),
                avgTime = getTimeStringFromDistance(batch.sumOf { it.time } / 3),
                countries = batch.joinToString(" ") { gameViewModel.getFlagEmoji(it.countryToGuess) },
                twists = batch.first().twists
            ))
        }
    }
    // Sessions are returned newest first, the order the table shows them.
    return out
}
