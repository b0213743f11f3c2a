/*
 * Converts a Hint to and from a JSON object with one entry, whose key is the hint type's name in
 * lowercase and whose value holds the hint's strings. Serializing builds that object and passes it
 * to the JsonObject serializer. Deserializing reads it back as a JsonElement, so it works only
 * with a Json decoder.
 */
package com.solmerix.mapgame.viewmodel

import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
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
import kotlinx.serialization.serializer

object HintSerializer: KSerializer<Hint> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Hint") {
        element("type", serializer<String>().descriptor)
        element("value", serializer<List<String>>().descriptor)
    }

    override fun serialize(encoder: Encoder, value: Hint) {
        val jsonObject = buildJsonObject {
            // Exactly one string is written bare, so CAPITAL with ["Paris"] gives
            // {"capital":"Paris"}; zero or several strings go in an array, e.g.
            // {"borders":["A","B"]}.
            if (value.value.size == 1)
                put(value.type.toString().lowercase(Locale.ROOT), value.value.first())
            else
                putJsonArray(value.type.toString().lowercase(Locale.ROOT)) {
                    value.value.forEach {
                        add(JsonPrimitive(it))
                    }
                }
        }
        encoder.encodeSerializableValue(JsonObject.serializer(), jsonObject)
    }

    override fun deserialize(decoder: Decoder): Hint {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("This class can be loaded only by Json")
        // Only the first key is read and any others are ignored; an empty object makes first()
        // throw NoSuchElementException.
        val pair = jsonDecoder.decodeJsonElement().jsonObject.entries.first()
        val value = pair.value
        // Accepts both shapes serialize writes; an array item that is not a primitive makes
        // jsonPrimitive throw IllegalArgumentException.
        val valueList: List<String> = when (value) {
            is JsonPrimitive -> listOf(value.content)
            is JsonArray -> value.map { it.jsonPrimitive.content }
            else -> throw SerializationException("Invalid value type")
        }
        // Uppercasing undoes the lowercasing in serialize, so "flag_color" becomes FLAG_COLOR; a
        // key matching no constant makes valueOf throw IllegalArgumentException.
        return Hint(HintType.valueOf(pair.key.uppercase(Locale.ROOT)), valueList)
    }
}
