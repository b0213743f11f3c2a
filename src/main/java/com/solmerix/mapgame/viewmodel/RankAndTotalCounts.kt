/*
 * Works out a user's one-based rank and the total number of entries for one leaderboard period,
 * using server count queries instead of reading the score documents.
 */
package com.solmerix.mapgame.viewmodel

import com.google.firebase.firestore.AggregateSource
import kotlinx.coroutines.tasks.await

internal class RankAndTotalCounts(private val model: LeaderboardViewModel, private val period: LeaderboardPeriod, private val userId: String, private val currentType: LeaderboardType) {
    suspend operator fun invoke(): Triple<LeaderboardPeriod, Int, Int> {
        val (reference, userDoc) = model.getReferenceAndUserScore(period, userId, currentType)
        val totalCount = reference.count().get(AggregateSource.SERVER).await().count.toInt()
        // Rank stays 0 when the user has no score for this period
        var rank = 0
        val score = userDoc?.getLong("score")
        if (score != null) {
            val higherScoresQuery = reference.whereGreaterThan("score", score)
            val countQuery = higherScoresQuery.count().get(AggregateSource.SERVER).await()
            // Rank is one more than the count of strictly higher scores, so with scores 90, 80 and
            // 80 both 80s get rank 2.
            rank = 1 + countQuery.count.toInt()
        }
        return Triple(period, rank, totalCount)
    }
}
