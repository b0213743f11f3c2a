package com.solmerix.mapgame.viewmodel

import com.google.firebase.firestore.DocumentSnapshot
import com.solmerix.mapgame.data.Hint
import com.solmerix.mapgame.data.HintType
import com.solmerix.mapgame.data.Quiz
import java.util.Locale

fun documentToQuiz(document: DocumentSnapshot): Quiz {
    val countryToGuess = document.getString("countryToGuess").orEmpty()
    val hintsRaw = document.get("hints") as List<Map<String, Any>>
    val hints = hintsRaw.map { hintMap ->
        val (typeStr, value) = hintMap.entries.first()
        val hintType = HintType.valueOf(typeStr.uppercase(Locale.ROOT))
        val hintValues = when (value) {
            is List<*> -> value.map { it.toString() }
            else -> listOf(value.toString())
        }
        Hint(hintType, hintValues)
    }
    return Quiz(countryToGuess, hints)
}
