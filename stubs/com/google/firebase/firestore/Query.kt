// Stand-in for Cloud Firestore's Query: filters (whereGreaterThan), orders (orderBy), limits and
// counts the documents of one collection of the in-memory FirebaseFirestore stand-in.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    internal val filters: List<GreaterThan>,
    internal val orders: List<Pair<String, Direction>>,
    internal val limit: Long?
) {
    enum class Direction { ASCENDING, DESCENDING }

    /** Keeps documents whose field holds a value of the same kind that is greater than [value]. */
    internal class GreaterThan(val field: String, private val value: Any) {
        fun matches(data: Map<String, Any?>): Boolean {
            if (!data.containsKey(field)) return false
            val own = data[field]
            return FirebaseFirestore.sameKind(own, value) && FirebaseFirestore.compareAny(own, value) > 0
        }
    }

    fun whereGreaterThan(field: String, value: Any): Query =
        Query(firestore, collectionPath, filters + GreaterThan(field, value), orders, limit)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, filters, orders + (field to direction), limit)

    fun limit(limit: Long): Query = Query(firestore, collectionPath, filters, orders, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(firestore.runQuery(this)))

    fun count(): AggregateQuery = AggregateQuery(this)
}
