// Stand-in data for the game server's Firestore collection "quizzes": the daily quiz of game
// number N is seed[N mod size], in the shape documentToQuiz (viewmodel/GameViewModel.kt) reads:
// countryToGuess (a key of all_countries.json) and hints as one-key maps {"<hint type lowercase>":
// "value" or ["v0", "v1"]} (value conventions as in practice_quizzes.json). Every hint is true of its
// country.
package com.google.firebase.firestore

internal object QuizSeed {
    private fun quiz(country: String, vararg hints: Pair<String, Any>): Map<String, Any> =
        mapOf("countryToGuess" to country, "hints" to hints.map { mapOf(it) })

    private val seed = listOf(
        quiz(
            "France",
            "continent" to "Europe",
            "hemisphere" to "North",
            "population" to listOf("less", "100 million"),
            "area" to listOf("larger", "Germany"),
            "borders" to "Spain",
            "flag_color" to "blue",
            "official_language" to "French",
            "currency_symbol" to "€",
            "capital_starts_with" to "P",
            "name_starts_with" to "F"
        ),
        quiz(
            "Japan",
            "continent" to "Asia",
            "hemisphere" to "North",
            "population" to listOf("more", "100 million"),
            "area" to listOf("smaller", "China"),
            "positioned" to listOf("east", "China"),
            "flag_color" to "red",
            "official_language" to "Japanese",
            "currency_symbol" to "¥",
            "capital" to "Tokyo",
            "name_starts_with" to "J"
        ),
        quiz(
            "Brazil",
            "continent" to "Americas",
            "hemisphere" to "West",
            "population" to listOf("more", "100 million"),
            "area" to listOf("larger", "Argentina"),
            "capital_not_largest" to "true",
            "flag_color" to "green",
            "official_language" to "Portuguese",
            "borders" to "Argentina",
            "currency_symbol" to "R$",
            "capital_starts_with" to "B"
        ),
        quiz(
            "Egypt",
            "continent" to "Africa",
            "hemisphere" to "North",
            "population" to listOf("more", "100 million"),
            "area" to listOf("larger", "France"),
            "positioned" to listOf("north", "Kenya"),
            "flag_color" to "red",
            "borders" to "Sudan",
            "official_language" to "Arabic",
            "capital" to "Cairo",
            "name_starts_with" to "E"
        ),
        quiz(
            "Australia",
            "continent" to "Oceania",
            "hemisphere" to "South",
            "population" to listOf("more", "10 million"),
            "area" to listOf("larger", "India"),
            "capital_not_largest" to "true",
            "flag_color" to "blue",
            "flag_symbol" to "star ⭐",
            "currency_symbol" to "$",
            "capital_starts_with" to "C",
            "name_starts_with" to "A"
        ),
        quiz(
            "Canada",
            "continent" to "North America",
            "hemisphere" to "North",
            "population" to listOf("less", "100 million"),
            "area" to listOf("larger", "United States"),
            "positioned" to listOf("north", "United States"),
            "capital_not_largest" to "true",
            "flag_color" to "red",
            "official_language" to "French",
            "borders" to "United States",
            "capital" to "Ottawa"
        ),
        quiz(
            "India",
            "continent" to "Asia",
            "hemisphere" to "North",
            "population" to listOf("more", "1 billion"),
            "area" to listOf("smaller", "China"),
            "borders" to "China",
            "flag_color" to "green",
            "official_language" to "Hindi",
            "currency_symbol" to "₹",
            "capital" to "New Delhi",
            "name_starts_with" to "I"
        ),
        quiz(
            "Kenya",
            "continent" to "Africa",
            "hemisphere" to "East",
            "population" to listOf("more", "10 million"),
            "area" to listOf("smaller", "Egypt"),
            "positioned" to listOf("south", "Egypt"),
            "flag_color" to "black",
            "official_language" to "Swahili",
            "capital_starts_with" to "N",
            "capital" to "Nairobi",
            "name_starts_with" to "K"
        ),
        quiz(
            "Argentina",
            "continent" to "South America",
            "hemisphere" to "South",
            "population" to listOf("less", "100 million"),
            "area" to listOf("smaller", "Brazil"),
            "positioned" to listOf("south", "Brazil"),
            "borders" to "Brazil",
            "flag_color" to "white",
            "official_language" to "Spanish",
            "capital" to "Buenos Aires",
            "name_starts_with" to "A"
        ),
        quiz(
            "Germany",
            "continent" to "Europe",
            "hemisphere" to "North",
            "population" to listOf("more", "10 million"),
            "area" to listOf("smaller", "France"),
            "borders" to "France",
            "flag_color" to "black",
            "official_language" to "German",
            "currency_symbol" to "€",
            "capital" to "Berlin",
            "name_starts_with" to "G"
        ),
        quiz(
            "Mexico",
            "continent" to "North America",
            "hemisphere" to "North",
            "population" to listOf("more", "100 million"),
            "area" to listOf("smaller", "Argentina"),
            "positioned" to listOf("south", "United States"),
            "borders" to "United States",
            "flag_color" to "green",
            "flag_symbol" to "coat of arms 🛡️",
            "capital" to "Mexico City",
            "name_starts_with" to "M"
        ),
        quiz(
            "China",
            "continent" to "Asia",
            "hemisphere" to "North",
            "population" to listOf("more", "1 billion"),
            "area" to listOf("larger", "India"),
            "borders" to "India",
            "capital_not_largest" to "true",
            "flag_color" to "red",
            "flag_symbol" to "star ⭐",
            "currency_symbol" to "¥",
            "capital" to "Beijing"
        )
    )

    fun quizFor(gameNumber: Int): Map<String, Any> = seed[Math.floorMod(gameNumber, seed.size)]
}
