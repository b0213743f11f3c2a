package com.solmerix.mapgame.ui.screens

import androidx.compose.runtime.MutableState

import com.solmerix.mapgame.data.RankData
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel

private suspend fun loadRankData(
    leaderboardViewModel: LeaderboardViewModel,
    rankData: MutableState<RankData?>,
    isLoadingRanks: MutableState<Boolean>
) {
    val data = leaderboardViewModel.fetchRankAndTotalCountsOnly()
    rankData.value = data
    // Cleared only once the fetch returns; if it throws, the loading flag stays true.
    isLoadingRanks.value = false
}
