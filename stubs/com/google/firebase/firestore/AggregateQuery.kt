// Stand-in for Cloud Firestore's AggregateQuery (count only): counts the documents a Query of the
// in-memory FirebaseFirestore stand-in matches.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class AggregateQuery internal constructor(private val query: Query) {
    fun get(source: AggregateSource): Task<AggregateQuerySnapshot> =
        Tasks.forResult(AggregateQuerySnapshot(query.firestore.runQuery(query).size.toLong()))
}
