package com.solmerix.mapgame.data

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// функция превращает любой объект Quiz в JSON-строку
fun quizToJson(quiz: Quiz): String = Json.encodeToString(quiz)

// обратная задача — из JSON снова создаём объект Quiz
fun jsonToQuiz(json: String): Quiz = Json.decodeFromString(json)
