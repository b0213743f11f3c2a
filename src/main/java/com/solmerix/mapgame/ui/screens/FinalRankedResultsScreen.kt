/*
 * Draws the end of a ranked session as four swipeable pages: one for each of the three games and a
 * final summary. The tab row and the pager share one pager state. Swiping moves the selected tab,
 * and clicking a tab scrolls the pager. The screen also watches the leaderboard state: it uploads
 * a first-time score when that flag is set and shows an offline dialog while that flag is set. The
 * three navigation callbacks go unchanged to the final page, and their defaults do nothing.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.ui.widgets.OfflineDialog
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.utils.getFinalRankedResultsHeader
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.getRankedScrollButtonLabel
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel

import kotlinx.coroutines.launch

@Composable
fun FinalRankedResultsScreen(
    viewModel: GameViewModel,
    onNavigateToRankedScroll: () -> Unit = {},
    onNavigateToLeaderboard: () -> Unit = {},
    onPlayAgain: () -> Unit = {},
    initialPage: Int = 0
) {
    // A player without an id (checkFinalScoreForUser flags isFirstTimeUser) gets one with this upload.
    val leaderboardViewModel = LocalLeaderboardViewModel.current
    // The leaderboard state is read as Compose state, so any change to its flags recomposes this
    // screen.
    val lbState by leaderboardViewModel.lbState.collectAsState()
    // Keyed on the flag, the upload runs when the screen first appears with the flag true, or when
    // the flag turns true. It does not run again on recompositions while the flag stays true.
    LaunchedEffect(lbState.isFirstTimeUser) { if (lbState.isFirstTimeUser) uploadFirstTimeScore(leaderboardViewModel, viewModel) }
    // A session finished offline is queued (uploadCachedSessions sends it on reconnect).
    if (lbState.displayOfflineDialog) {
        // Both the retry and the dismiss action only clear the flag. The dialog stays on screen
        // while displayOfflineDialog is true.
        OfflineDialog(
            onTryAgain = leaderboardViewModel::dismissOfflineDialog,
            onDismissRequest = leaderboardViewModel::dismissOfflineDialog,
            firstMessage = "Your score will be sent when you are back online."
        )
    }
    // This scope is tied to the composition. Tab clicks need it because animateScrollToPage is a
    // suspend function and onClick is not.
    val coroutineScope = rememberCoroutineScope()
    // The page count of 4 must match the four titles and the four branches below. With initialPage
    // = 3, for example, the screen opens straight on "Final".
    val pagerState = rememberPagerState(pageCount = { 4 }, initialPage = initialPage)
    val titles = listOf("Game 1", "Game 2", "Game 3", "Final")
    val adaptiveDimensions = adaptiveDimensions()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(adaptiveDimensions.baseSpacing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The indicator follows currentPage rather than its own state, so it keeps up with swipes
        // in the pager.
        TabRow(selectedTabIndex = pagerState.currentPage) {
            titles.forEachIndexed { index, title ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = {
                        coroutineScope.launch {
                            // Animate to the clicked tab page
                            pagerState.animateScrollToPage(index)
                        }
                    },
                    text = {
                        Text(
                            text = title.uppercase(),
                            color = if (pagerState.currentPage == index) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            fontSize = adaptiveDimensions.tabFontSize,
                            fontFamily = tvcdFont
                        )
                    }
                )
            }
        }
        // A height-only Box leaves a gap of baseSpacing between the tabs and the pages.
        Box(modifier = Modifier.height(adaptiveDimensions.baseSpacing))
        // Content with Pager
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f)
        ) { page ->
            when (page) {
                // The page index doubles as the game index passed to RankedGameTab, so page 0
                // shows "Game 1" and page 2 shows "Game 3".
                0 -> RankedGameTab(viewModel, 0)
                1 -> RankedGameTab(viewModel, 1)
                2 -> RankedGameTab(viewModel, 2)
                // Only the final page gets the navigation callbacks.
                3 -> FinalRankedTab(viewModel, onNavigateToRankedScroll, onNavigateToLeaderboard, onPlayAgain)
            }
        }
    }
}

/**
 * The final page: the session's score under a header, then one button per callback: the scroll,
 * the leaderboard and a new session.
 */
@Composable
fun FinalRankedTab(
    viewModel: GameViewModel,
    onNavigateToRankedScroll: () -> Unit,
    onNavigateToLeaderboard: () -> Unit,
    onPlayAgain: () -> Unit,
) {
    // Collected as state, so a change to the session, such as a new final score, recomposes this
    // page.
    val rankedSession by viewModel.rankedSession.collectAsState()
    // The header and the label are picked at random, so they are kept while the score stays the
    // same.
    val header = remember(rankedSession.finalScore) { getFinalRankedResultsHeader(rankedSession.finalScore) }
    // Same key as the header: if finalScore changes from 0 to 4200, both texts are picked again;
    // otherwise recompositions reuse them.
    val scrollLabel = remember(rankedSession.finalScore) { getRankedScrollButtonLabel(rankedSession.finalScore) }
    val adaptiveDimensions = adaptiveDimensions()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(adaptiveDimensions.baseSpacing * 2f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = header,
            modifier = Modifier.padding(adaptiveDimensions.baseSpacing * 4f),
            fontSize = adaptiveDimensions.resultsHeaderFontSize,
            fontFamily = tvcdFont,
            textAlign = TextAlign.Center
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // getLocaleInt returns the score as display text, since Text takes a String.
            Text(
                text = getLocaleInt(rankedSession.finalScore),
                style = MaterialTheme.typography.displaySmall
            )
            // A gap of baseSpacing separates the number from the word "points" in the centred row.
            Spacer(Modifier.width(adaptiveDimensions.baseSpacing))
            Text(
                text = "points",
                style = MaterialTheme.typography.displaySmall
            )
        }
        // A gap of four baseSpacings separates the score from the main button. The next gaps
        // shrink to two and then one, which groups the two outlined buttons.
        Spacer(Modifier.height(adaptiveDimensions.baseSpacing * 4f))
        // Each button calls its callback directly. If the caller leaves one out, the screen's
        // empty default makes that button do nothing.
        GameButton(text = scrollLabel, onClick = onNavigateToRankedScroll)
        Spacer(Modifier.height(adaptiveDimensions.baseSpacing * 2f))
        OutlinedGameButton(text = "Leaderboard", onClick = onNavigateToLeaderboard)
        Spacer(Modifier.height(adaptiveDimensions.baseSpacing))
        OutlinedGameButton(text = "Play again", onClick = onPlayAgain)
    }
}
