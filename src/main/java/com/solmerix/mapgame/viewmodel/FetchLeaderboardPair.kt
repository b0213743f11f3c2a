/*
 * Runs a leaderboard query and its count aggregate concurrently in the caller's scope and returns
 * both snapshots together as one pair.
 */
package com.solmerix.mapgame.viewmodel

import com.google.firebase.firestore.AggregateQuery
import com.google.firebase.firestore.AggregateQuerySnapshot
import com.google.firebase.firestore.AggregateSource
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.tasks.await

internal class FetchLeaderboardPair(private val query: Query, private val countQuery: AggregateQuery) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<QuerySnapshot, AggregateQuerySnapshot> {
        // Both async blocks start before either await, so the two network reads overlap rather
        // than running one after the other.
        val queryDeferred = scope.async { query.get().await() }
        val countDeferred = scope.async { countQuery.get(AggregateSource.SERVER).await() }
        val snapshot = queryDeferred.await()
        val aggregateSnapshot = countDeferred.await()
        return Pair(snapshot, aggregateSnapshot)
    }
}
