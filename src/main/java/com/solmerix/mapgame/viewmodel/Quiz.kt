/*
 * A country to guess plus its hints, serialized by a contextually registered serializer.
 */
package com.solmerix.mapgame.viewmodel

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class Quiz(
    val countryToGuess: String,
    @Contextual val hints: List<Hint>
)
