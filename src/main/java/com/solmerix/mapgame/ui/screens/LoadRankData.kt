/*
 * Suspends while the view model loads rank and total counts, passes the result to a callback, then
 * ends loading.
 */
package com.solmerix.mapgame.ui.screens

import com.solmerix.mapgame.data.RankData
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel

suspend fun fetchRanks(
    leaderboardViewModel: LeaderboardViewModel,
    onRankData: (RankData?) -> Unit,
    onLoading: (Boolean) -> Unit
) {
    val data = leaderboardViewModel.fetchRankAndTotalCountsOnly()
    onRankData(data)
    // Loading is switched off only after the data callback has returned.
    onLoading(false)
}
