/*
 * Holds one game session and moves it between three shapes: a plain map (toMap), a loosely typed
 * map read back by fromMap, and a kotlinx JsonObject read by fromJson. fromMap never throws for a
 * missing or wrongly typed value except a non-string guessResults key; it falls back to a default
 * per field. fromJson is strict and turns any decoding failure into IllegalArgumentException.
 * Numeric fields in fromMap are read only when stored as Long.
 */
package com.solmerix.mapgame.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.long

/**
 * Represents a game session with all its metadata.
 *
 * Converts to and from plain maps (toMap/fromMap) and reads from a JsonObject (fromJson).
 */
@Serializable
data class Game(
    var gameNumber: Int,
    var score: Int,
    var date: String,
    var hintsUsed: Int,
    var time: Long,
    var guesses: List<String>,
    var didWin: Boolean,
    var countryToGuess: String,
    var hints: List<Hint> = emptyList(),
    var guessResults: MutableMap<String, List<Boolean>> = mutableMapOf(),
    var hadNegativeScore: Boolean? = false,
    var timeDeduction: Int? = 0,
    var twists: Set<Twist> = emptySet()
) {
    /**
     * Builds a map whose values are all non-null, so the two nullable fields are written as their
     * defaults and nested hints become maps through Hint.toMap.
     */
    fun toMap(): Map<String, Any> = buildMap {
        put("gameNumber", gameNumber)
        put("score", score)
        put("date", date)
        put("hintsUsed", hintsUsed)
        put("time", time)
        put("guesses", guesses)
        put("didWin", didWin)
        put("countryToGuess", countryToGuess)
        put("hints", hints.map { it.toMap() })
        put("guessResults", guessResults)
        // A null hadNegativeScore is stored as false, because the map's value type does not allow
        // null.
        put("hadNegativeScore", hadNegativeScore ?: false)
        put("timeDeduction", timeDeduction ?: 0)
        // Twists are stored in the list form that Twist.toStringList returns; fromMap reads them
        // back by name.
        put("twists", Twist.toStringList(twists))
    }

    companion object {
        /**
         * An Int value for gameNumber, score, hintsUsed or timeDeduction fails the Long cast and
         * becomes 0. Hint maps have their keys turned into strings before Hint.fromMap. A
         * guessResults key that is not a String throws ClassCastException. Twist names match
         * case-insensitively, and a name that matches no entry is dropped.
         */
        fun fromMap(map: Map<String, Any?>): Game = Game(
            gameNumber = (map["gameNumber"] as? Long)?.toInt() ?: 0,
            score = (map["score"] as? Long)?.toInt() ?: 0,
            date = map["date"] as? String ?: "",
            hintsUsed = (map["hintsUsed"] as? Long)?.toInt() ?: 0,
            time = map["time"] as? Long ?: 0L,
            guesses = (map["guesses"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
            didWin = map["didWin"] as? Boolean ?: false,
            countryToGuess = map["countryToGuess"] as? String ?: "",
            hints = (map["hints"] as? List<*>)?.mapNotNull {
                (it as? Map<*, *>)?.let { m -> Hint.fromMap(m.entries.associate { e -> e.key.toString() to e.value }) }
            } ?: emptyList(),
            guessResults = (map["guessResults"] as? Map<*, *>)?.entries?.associate { (key, value) ->
                key as String to ((value as? List<*>)?.mapNotNull { it as? Boolean } ?: emptyList())
            }?.toMutableMap() ?: mutableMapOf(),
            hadNegativeScore = map["hadNegativeScore"] as? Boolean ?: false,
            timeDeduction = (map["timeDeduction"] as? Long)?.toInt() ?: 0,
            twists  = emptySet<Twist>() + ((map["twists"] as? List<*>)
                ?.mapNotNull { (it as? String)?.let { str -> Twist.entries.find { t -> t.name.equals(str, ignoreCase = true) } } }
                ?: emptyList())
        )

        /**
         * Deserialize from JSON struct
         */
        fun fromJson(json: JsonObject): Game = try {
            // JsonPrimitive.int, long and boolean throw when the content does not parse, for
            // example "abc" as score. A missing hadNegativeScore stays null here, while fromMap
            // gives false.
            Game(
                gameNumber = (json["gameNumber"] as? JsonPrimitive)?.int ?: 0,
                score = (json["score"] as? JsonPrimitive)?.int ?: 0,
                date = (json["date"] as? JsonPrimitive)?.content ?: "",
                hintsUsed = (json["hintsUsed"] as? JsonPrimitive)?.int ?: 0,
                time = (json["time"] as? JsonPrimitive)?.long ?: 0L,
                guesses = (json["guesses"] as? JsonArray)?.let {
                    // Throws if any array element is not a string primitive.
                    Json.decodeFromJsonElement<List<String>>(it)
                } ?: emptyList(),
                didWin = (json["didWin"] as? JsonPrimitive)?.boolean ?: false,
                countryToGuess = (json["countryToGuess"] as? JsonPrimitive)?.content ?: "",
                hints = (json["hints"] as? JsonArray)?.let {
                    // Each array element must match Hint's serialized form, or decoding throws.
                    Json.decodeFromJsonElement<List<Hint>>(it)
                } ?: emptyList(),
                guessResults = (json["guessResults"] as? JsonObject)?.let {
                    // Each value must be a JSON array of booleans, or decoding throws.
                    Json.decodeFromJsonElement<MutableMap<String, List<Boolean>>>(it)
                } ?: mutableMapOf(),
                hadNegativeScore = (json["hadNegativeScore"] as? JsonPrimitive)?.boolean,
                timeDeduction = (json["timeDeduction"] as? JsonPrimitive)?.int ?: 0,
                twists = (json["twists"] as? JsonArray)?.let {
                    // Decoding into a Set merges duplicate twist names.
                    Json.decodeFromJsonElement<Set<Twist>>(it)
                } ?: emptySet()
            )
        } catch (e: Exception) {
            // The message embeds the whole input object, so large or sensitive payloads end up in
            // the exception text.
            throw IllegalArgumentException("Invalid Game data: $json", e)
        }
    }
}
