// Stand-in for Cloud Firestore's QuerySnapshot: the documents a Query of the in-memory
// FirebaseFirestore stand-in matched, in query order.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
