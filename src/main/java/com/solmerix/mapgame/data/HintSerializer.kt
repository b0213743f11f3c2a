/*
 * Writes a Hint as a JSON object with one field named after the lowercase type. That field holds a
 * string for a single value or an array for several, and the same shape is read back. Only a JSON
 * decoder can read it, because the object is decoded as a raw JSON element.
 */
package com.solmerix.mapgame.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object HintSerializer : KSerializer<Hint> {

    override val descriptor = buildClassSerialDescriptor("Hint") {
        element<String>("type")
        element<List<String>>("value")
    }

    override fun serialize(encoder: Encoder, value: Hint) {

        val jsonObject = buildJsonObject {
            // For example, CAPITAL with ["Paris"] becomes {"capital":"Paris"}, while two or more
            // values are written as an array under the same key.
            if (value.value.size == 1) put(value.type.toString().lowercase(), value.value.first())
            else putJsonArray(value.type.toString().lowercase()) {
                value.value.forEach {
                    add(
                        JsonPrimitive(it)
                    )
                }
            }
        }
        encoder.encodeSerializableValue(JsonObject.serializer(), jsonObject)

    }

    override fun deserialize(decoder: Decoder): Hint {
        val tmpDecoder =
            decoder as? JsonDecoder ?: throw SerializationException("This class can be loaded only by Json")

        val jsonElement = tmpDecoder.decodeJsonElement()

        // Only the first field is read. An empty object throws NoSuchElementException here rather
        // than a SerializationException.
        val entry = jsonElement.jsonObject.entries.first()
        val value = when (val v = entry.value) {
            is JsonPrimitive -> listOf(v.content)
            is JsonArray -> {
                v.map {
                    // An array element that is not a primitive makes jsonPrimitive throw.
                    it.jsonPrimitive.content
                }
            }
            else -> {
                throw SerializationException("Invalid value type")
            }
        }

        // An unknown type name makes valueOf throw IllegalArgumentException, which is not caught
        // here, unlike in Hint.fromMap.
        return Hint(HintType.valueOf(entry.key.uppercase()), value)
    }


}
