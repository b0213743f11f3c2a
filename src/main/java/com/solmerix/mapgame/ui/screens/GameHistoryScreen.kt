/*
 * Shows game history as two swipeable pages, a calendar and a list, under a tab row. One pager
 * state drives both, so tapping a tab scrolls the pager and swiping moves the tab highlight. The
 * same StatsManager is handed to each page.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.viewmodel.StatsManager
import kotlinx.coroutines.launch

@Composable
fun GameHistoryScreen(
    statsManagerRef: StatsManager,
    initialPage: Int = 0
) {
    // The page count of 2 must match the tabs list and the when branches below; initialPage picks
    // the starting page, e.g. 1 opens the list.
    val state = rememberPagerState(initialPage = initialPage, pageCount = { 2 })
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val tabs = listOf("CALENDAR", "LIST")
        TabRow(selectedTabIndex = state.currentPage) {
            // Only the index is used, so the tab strings set the count but are never shown; each
            // tab displays just an icon.
            tabs.forEachIndexed { index, _ ->
                Tab(
                    selected = state.currentPage == index,
                    onClick = { scope.launch { state.animateScrollToPage(index) } },
                    icon = {
                        when (index) {
                            0 -> Icon(Icons.Default.DateRange, contentDescription = null)
                            1 -> Icon(Icons.AutoMirrored.Filled.List, contentDescription = null)
                        }
                    }
                )
            }
        }

        Box(modifier = Modifier.height(20.dp))

        HorizontalPager(
            state = state,
            modifier = Modifier
                .weight(1f)
        ) { page ->
            when (page) {
                0 -> GameCalendarTab(statsManagerRef)
                1 -> GameListTab(statsManagerRef)
            }
        }
    }
}
