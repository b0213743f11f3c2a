// Stand-in for Cloud Firestore's AggregateQuerySnapshot: the result of an AggregateQuery count.
package com.google.firebase.firestore

class AggregateQuerySnapshot internal constructor(val count: Long)
