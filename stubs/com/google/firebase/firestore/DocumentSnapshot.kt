// Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document of the in-memory
// FirebaseFirestore stand-in as it was when read (data == null when the document does not exist).
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

class DocumentSnapshot internal constructor(val id: String, private val path: String, private val fields: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = when (val value = get(field)) {
        is String? -> value
        else -> throw RuntimeException("Field '$field' of $path is not a String")
    }

    fun getLong(field: String): Long? = when (val value = get(field)) {
        null -> null
        is Number -> value.toLong()
        else -> throw RuntimeException("Field '$field' of $path is not a number")
    }

    fun getDate(field: String): Date? = when (val value = get(field)) {
        null -> null
        is Date -> value
        is Timestamp -> value.toDate()
        else -> throw RuntimeException("Field '$field' of $path is not a date")
    }
}
