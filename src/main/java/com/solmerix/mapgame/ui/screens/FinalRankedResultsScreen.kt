package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.viewmodel.GameViewModel

import kotlinx.coroutines.launch

/**
 * Shows three per-game pages plus a final summary, switchable by tab or swipe.
 */
@Composable
fun FinalRankedResultsScreen(
    viewModel: GameViewModel,
    onFirst: () -> Unit = {},
    onSecond: () -> Unit = {},
    onThird: () -> Unit = {},
    initialPage: Int = 0
) {
    // animateScrollToPage suspends, so tab clicks launch it in this composition-bound scope.
    val coroutineScope = rememberCoroutineScope()
    // Page count must stay equal to the number of titles and the pages handled below; initialPage
    // is expected in 0..3.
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
        // The selected tab follows the pager's current page, so swipes and tab taps stay in sync;
        // a tap only scrolls the pager.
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
        Box(modifier = Modifier.height(adaptiveDimensions.baseSpacing))
        // Content with Pager
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f)
        ) { page ->
            when (page) {
                // Page index doubles as the zero-based game index, so page 0 shows "Game 1".
                0 -> RankedGameTab(viewModel, 0)
                1 -> RankedGameTab(viewModel, 1)
                2 -> RankedGameTab(viewModel, 2)
                // Only the final page receives the three callbacks.
                3 -> FinalRankedTab(viewModel, onFirst, onSecond, onThird)
            }
        }
    }
}
