// Stand-in for Cloud Firestore's AggregateSource: where a count is computed (the in-memory store
// is the server here).
package com.google.firebase.firestore

enum class AggregateSource { SERVER }
