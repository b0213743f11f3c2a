package com.solmerix.mapgame.data

import kotlin.text.RegexOption

/**
 * A filter that contains profane or rude words to guide users into not using them during the game.
 */
class ProfanityFilter {
    companion object {
        fun containsProfanity(string: String): Boolean {
            // Each word is wrapped in word boundaries, so a listed word inside a longer word does
            // not match.
            val pattern = dirtyWords.joinToString("|") { "\\b$it\\b" }
            // An invalid pattern is treated as no match
            return try {
                pattern.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(string)
            } catch (e: Exception) {
                false
            }
        }
    }
}
