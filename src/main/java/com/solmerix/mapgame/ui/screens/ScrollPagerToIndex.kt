/*
 * Animates the pager to the given page, suspending until the scroll animation finishes.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToIndex(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
