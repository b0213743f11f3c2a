/*
 * Stores one hint as a type plus string values and builds its display text once, at construction.
 * toMap and fromMap convert to and from a one-entry map keyed by the lowercase type name, which
 * holds a single value as a string and several values as a list.
 */
package com.solmerix.mapgame.data

import androidx.compose.ui.text.AnnotatedString
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class Hint(
    //Static data
    var type: HintType,
    var value: List<String>
) {

    //Runtime data
    @Transient
    var readable: AnnotatedString? = null

    init {
        readable = makeHintReadable(this)
    }

    fun toMap() : Map<String, Any> {
        return mapOf(type.toString().lowercase() to (
                if (value.size == 1) value.first() else value))
    }

    companion object {
        fun fromMap(map: Map<String, Any?>) : Hint? {
            if (map.isEmpty()) return null
            // Only the first entry is used, and any others are ignored.
            val e = map.entries.first()
            val list = when(val v = e.value) {
                is String -> listOf<String>(v)
                is List<*> -> {
                    v.mapNotNull { it as? String }
                }
                else -> {
                    return null
                }
            }

            return try {
                // An unknown type name makes valueOf throw, so null is returned instead.
                Hint(HintType.valueOf(e.key.uppercase()), list)
            } catch (ex: Exception) {
                null
            }
        }
    }
}
