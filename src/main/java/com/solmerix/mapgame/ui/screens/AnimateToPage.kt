/*
 * Suspends while the given pager animates its scroll to the page at the requested index.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.pager.PagerState

private suspend fun animateToPage(
  pagerState: PagerState,
  index: Int
) {
  pagerState.animateScrollToPage(index)
}
