// Stand-in for Cloud Firestore's FirebaseFirestore (com.google.firebase:firebase-firestore), which is
// not served here: one process-wide, thread-safe, in-memory document store. Every operation completes
// at once and is handed back as a play-services Task. Documents of "quizzes/{N}" that were never
// written are answered from QuizSeed (the game server's daily quizzes).
package com.google.firebase.firestore

import androidx.annotation.VisibleForTesting
import com.google.firebase.Timestamp
import java.util.Date

class FirebaseFirestore private constructor() {
    private val lock = Any()

    // collection path -> (document id -> fields), in insertion order
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun readDocument(path: String): DocumentSnapshot = synchronized(lock) {
        val (collectionPath, id) = splitPath(path)
        val docs = collections[collectionPath]
        var data = docs?.get(id)
        if (data == null && collectionPath == "quizzes") {
            // The server holds a quiz for every game number; it is stored on its first read.
            id.toIntOrNull()?.let { gameNumber ->
                val quiz = toStoredMap(QuizSeed.quizFor(gameNumber), Date())
                collections.getOrPut(collectionPath) { LinkedHashMap() }[id] = quiz
                data = quiz
            }
        }
        DocumentSnapshot(id, path, data?.let { toStoredMap(it, Date()) })
    }

    internal fun writeDocument(path: String, data: Map<String, Any?>) = synchronized(lock) {
        val (collectionPath, id) = splitPath(path)
        collections.getOrPut(collectionPath) { LinkedHashMap() }[id] = toStoredMap(data, Date())
    }

    /** Returns false when the document does not exist (nothing is written then). */
    internal fun updateDocument(path: String, fields: Map<String, Any?>): Boolean = synchronized(lock) {
        val (collectionPath, id) = splitPath(path)
        val docs = collections[collectionPath] ?: return false
        val old = docs[id] ?: return false
        docs[id] = LinkedHashMap(old).apply { putAll(toStoredMap(fields, Date())) }
        true
    }

    internal fun runQuery(query: Query): List<DocumentSnapshot> = synchronized(lock) {
        val docs = collections[query.collectionPath] ?: emptyMap<String, Map<String, Any?>>()
        var rows = docs.entries.filter { (_, data) -> query.filters.all { it.matches(data) } }
        // Without an explicit order, an inequality filter orders by its own field (as the server does).
        val orders = query.orders.ifEmpty { query.filters.map { it.field to Query.Direction.ASCENDING }.distinct() }
        rows = rows.filter { (_, data) -> orders.all { (field, _) -> data.containsKey(field) } }
        val lastDirection = orders.lastOrNull()?.second ?: Query.Direction.ASCENDING
        rows = rows.sortedWith { a, b ->
            for ((field, direction) in orders) {
                val c = compareAny(a.value[field], b.value[field])
                if (c != 0) return@sortedWith if (direction == Query.Direction.DESCENDING) -c else c
            }
            val c = a.key.compareTo(b.key)
            if (lastDirection == Query.Direction.DESCENDING) -c else c
        }
        query.limit?.let { rows = rows.take(it.toInt()) }
        rows.map { (id, data) -> DocumentSnapshot(id, "${query.collectionPath}/$id", toStoredMap(data, Date())) }
    }

    /** Tests only: forgets every stored document. */
    @VisibleForTesting
    fun clearStandInData() = synchronized(lock) { collections.clear() }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        private fun splitPath(path: String): Pair<String, String> {
            val cut = path.lastIndexOf('/')
            require(cut > 0) { "Not a document path: $path" }
            return path.substring(0, cut) to path.substring(cut + 1)
        }

        // Values as written by the app; server timestamps become the write time, and numbers are
        // kept as Firestore's 64-bit integer and double types. Maps and lists are copied so later
        // changes by the caller do not reach the store. A stored document comes out unchanged, so
        // readers get their copy the same way.
        private fun toStoredMap(fields: Map<String, Any?>, now: Date): Map<String, Any?> =
            fields.entries.associateTo(LinkedHashMap()) { (k, v) -> k to toStored(v, now) }

        private fun toStored(value: Any?, now: Date): Any? = when (value) {
            is FieldValue -> now
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k.toString()] = toStored(v, now) } }
            is Collection<*> -> value.map { toStored(it, now) }
            is Array<*> -> value.map { toStored(it, now) }
            is Date -> Date(value.time)
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            else -> value
        }

        // Order of kinds: null, boolean, number, date, string, other.
        private fun kindOf(value: Any?): Int = when (value) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Date, is Timestamp -> 3
            is String -> 4
            else -> 5
        }

        private fun millisOf(value: Any): Long = if (value is Timestamp) value.toDate().time else (value as Date).time

        internal fun compareAny(a: Any?, b: Any?): Int {
            val ka = kindOf(a)
            val kb = kindOf(b)
            if (ka != kb) return ka.compareTo(kb)
            return when (ka) {
                1 -> (a as Boolean).compareTo(b as Boolean)
                2 -> {
                    val x = a as Number
                    val y = b as Number
                    if (x is Double || x is Float || y is Double || y is Float) x.toDouble().compareTo(y.toDouble())
                    else x.toLong().compareTo(y.toLong())
                }
                3 -> millisOf(a!!).compareTo(millisOf(b!!))
                4 -> (a as String).compareTo(b as String)
                else -> 0
            }
        }

        internal fun sameKind(a: Any?, b: Any?): Boolean = kindOf(a) == kindOf(b)
    }
}
