package com.solmerix.mapgame.data

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Each hint is encoded and decoded separately through HintSerializer.
 */
@Serializable
data class Quiz(
    val countryToGuess: String,
    @Contextual
    val hints: List<@Serializable(with = HintSerializer::class) Hint>
)
