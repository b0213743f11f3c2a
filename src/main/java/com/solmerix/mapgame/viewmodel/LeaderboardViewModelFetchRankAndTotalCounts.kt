/*
 * Starts one async job per requested period, each building RankAndTotalCounts for the model, user
 * and type and invoking it. It then waits for all of them and writes each returned rank and total
 * into the matching IntRef pair. Only TODAY and ALL_TIME are stored.
 */
package com.solmerix.mapgame.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetches rank and total counts only (no scores).
 */
internal suspend fun CoroutineScope.fetchRankAndTotalCountsOnly(
    periods: List<LeaderboardPeriod>,
    model: LeaderboardViewModel,
    userId: String,
    currentType: LeaderboardType,
    todayRank: Ref.IntRef, todayTotal: Ref.IntRef,
    alltimeRank: Ref.IntRef, alltimeTotal: Ref.IntRef
) {
    periods.map { period: LeaderboardPeriod ->
        async { RankAndTotalCounts(model, period, userId, currentType)() }
    }.awaitAll().forEach { (period: LeaderboardPeriod, rank: Int, total: Int) ->
        when (period) {
            LeaderboardPeriod.TODAY -> { todayRank.element = rank; todayTotal.element = total }
            LeaderboardPeriod.ALL_TIME -> { alltimeRank.element = rank; alltimeTotal.element = total }
            else -> {}
        }
    }
}
