// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the in-memory
// FirebaseFirestore stand-in; each call returns an already completed play-services Task.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.readDocument(path))

    /** Replaces the whole document. */
    fun set(data: Map<String, Any?>): Task<Void?> {
        firestore.writeDocument(path, data)
        return Tasks.forResult(null)
    }

    /** Changes the given top-level fields; fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void?> =
        if (firestore.updateDocument(path, data)) Tasks.forResult(null)
        else Tasks.forException(NoSuchElementException("No document to update: $path"))

    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))
}
