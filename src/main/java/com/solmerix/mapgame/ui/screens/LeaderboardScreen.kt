/*
 * Builds the leaderboard page from the leaderboard view model found through a composition local.
 * The selected period, kept in local state, picks both the score flow that is collected and the
 * rank/total pair read from lbRankState, and a LaunchedEffect passes every change of period to the
 * view model. Below the tabs and the mode switch, the body shows a spinner, an empty message or a
 * lazy list of rows. The selectedScore holder is handed to the list items and drives the per-game
 * dialog drawn after the page.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.solmerix.mapgame.adaptiveDimensions

import com.solmerix.mapgame.backgroundColor
import com.solmerix.mapgame.data.LeaderboardScore
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.LeaderboardTypeSwitch
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.LeaderboardPeriod
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel
import kotlinx.coroutines.launch

/**
 * Today / yesterday / all-time scores, classic or twisted, with the player's own rank.
 */
@Composable
fun LeaderboardScreen(gameViewModel: GameViewModel) {
    val leaderboardViewModel = LocalLeaderboardViewModel.current
    val dimensions = adaptiveDimensions()
    val scope = rememberCoroutineScope()
    // Plain remember, not rememberSaveable, so the tab goes back to TODAY whenever the screen is
    // recreated.
    val selectedPeriod = remember { mutableStateOf(LeaderboardPeriod.TODAY) }
    val selectedScore = remember { mutableStateOf<LeaderboardScore?>(null) }
    val isTwisted by leaderboardViewModel.isTwistedMode.collectAsState()
    val currentUser by leaderboardViewModel.currentUser.collectAsState()
    val rankState by leaderboardViewModel.lbRankState.collectAsState()
    // Changing the period swaps the flow handed to collectAsState, which then collects the new
    // one; for example choosing YESTERDAY makes scores follow yesterdayScores.
    val scores by when (selectedPeriod.value) {
        LeaderboardPeriod.TODAY -> leaderboardViewModel.todayScores
        LeaderboardPeriod.YESTERDAY -> leaderboardViewModel.yesterdayScores
        LeaderboardPeriod.ALL_TIME -> leaderboardViewModel.allTimeScores
    }.collectAsState()
    val (rank, total) = when (selectedPeriod.value) {
        LeaderboardPeriod.TODAY -> rankState.todayRank to rankState.todayTotalUsers
        LeaderboardPeriod.YESTERDAY -> rankState.yesterdayRank to rankState.yesterdayTotalUsers
        LeaderboardPeriod.ALL_TIME -> rankState.allTimeRank to rankState.allTimeTotalUsers
    }

    // Keyed on the period, so it runs on first display and again after each tab change, with any
    // earlier run cancelled.
    LaunchedEffect(selectedPeriod.value) {
        leaderboardViewModel.switchToPeriod(selectedPeriod.value)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(backgroundColor),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // selectedTabIndex is the enum ordinal, which matches the tab position because the tabs
        // are built from entries in the same order.
        TabRow(selectedTabIndex = selectedPeriod.value.ordinal, containerColor = appBarColor) {
            LeaderboardPeriod.entries.forEach { period ->
                Tab(
                    selected = selectedPeriod.value == period,
                    onClick = { selectedPeriod.value = period },
                    text = { Text(period.title.uppercase(), fontFamily = tvcdFont, color = Color.White) }
                )
            }
        }
        // The toggle runs setTwistedLeaderboard in the screen's coroutine scope, so an unfinished
        // call is cancelled if the screen leaves composition.
        LeaderboardTypeSwitch(
            height = dimensions.themeSwitchHeight,
            width = dimensions.themeSwitchWidth,
            checked = isTwisted,
            onCheckedChanged = { checked -> scope.launch { setTwistedLeaderboard(leaderboardViewModel, checked) } },
            modifier = Modifier.padding(dimensions.baseSpacing)
        )
        // With rank 3 and total 120 this reads "Your rank: #3 of 120"; a null rank leaves only the
        // player count.
        Text(
            text = if (rank != null) "Your rank: #$rank of $total" else "Players: $total",
            color = Color.White,
            fontFamily = tvcdFont
        )
        when {
            // The spinner shows only while nothing is loaded; a reload over existing scores keeps
            // the old list on screen.
            rankState.isLoadingScores && scores.isEmpty() -> CircularProgressIndicator(Modifier.padding(dimensions.baseSpacing))
            scores.isEmpty() -> Text(
                text = "No scores yet",
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(dimensions.baseSpacing)
            )
            else -> {
                val itemContent = LeaderboardItemContent(
                    scores, currentUser, gameViewModel, dimensions,
                    selectedPeriod.value == LeaderboardPeriod.ALL_TIME, selectedScore
                )
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Items are addressed by index with no keys, so each slot is tied to its
                    // position in scores.
                    items(scores.size) { i -> itemContent.Content(this, i) }
                }
            }
        }
    }

    // Shown whenever a score is selected; both dismissing and OK clear the selection, which closes
    // the dialog.
    selectedScore.value?.let { score ->
        AlertDialog(
            onDismissRequest = { selectedScore.value = null },
            confirmButton = { TextButton(onClick = { selectedScore.value = null }) { Text("OK") } },
            title = { Text("${score.nickname}: ${score.score}") },
            text = {
                Column {
                    score.games.forEach { game ->
                        Text("${gameViewModel.getFlagEmoji(game.countryToGuess)} ${game.countryToGuess}: ${game.score}")
                    }
                }
            }
        )
    }
}
