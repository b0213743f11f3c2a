package com.solmerix.mapgame.data

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Each hint is encoded and decoded separately through HintSerializer.
 */
@Serializable
data class Quiz(
    val countryToGuess: String,
    @Contextual
    val hints: List<@Serializable(with = HintSerializer::class) Hint>
)

// функция превращает любой объект Quiz в JSON-строку
fun quizToJson(quiz: Quiz): String = Json.encodeToString(quiz)

// обратная задача — из JSON снова создаём объект Quiz
fun jsonToQuiz(json: String): Quiz = Json.decodeFromString(json)
