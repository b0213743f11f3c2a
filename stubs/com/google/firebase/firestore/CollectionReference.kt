// Stand-in for Cloud Firestore's CollectionReference: a query over all documents of one collection
// of the in-memory FirebaseFirestore stand-in, and the way to its documents.
package com.google.firebase.firestore

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList(), emptyList(), null) {

    /** A reference to a new document with a random 20-character id. */
    fun document(): DocumentReference {
        val id = (1..20).map { AUTO_ID_CHARS[random.nextInt(AUTO_ID_CHARS.length)] }.joinToString("")
        return document(id)
    }

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")

    private companion object {
        const val AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = java.security.SecureRandom()
    }
}
