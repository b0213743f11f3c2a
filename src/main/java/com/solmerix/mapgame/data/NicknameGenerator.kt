/*
 * Builds default nicknames by joining a word drawn at random from a fixed list with a short random
 * suffix.
 */
package com.solmerix.mapgame.data

import java.util.UUID

class NicknameGenerator {

    companion object {
        private val words = listOf(
            "Explorer",
            "Voyager",
            "Wanderer",
            "Navigator",
            "Adventurer",
            "Pathfinder",
            "Pioneer",
            "Seeker",
            "Roamer",
            "Scout",
            "Challenger",
            "Gamer",
            "Player",
            "Ace",
            "Pro",
            "Legend",
            "Cartographer",
            "Surveyor",
            "Tracker",
            "Atlas"
        )

        fun generateDefaultNickname(): String {
            val word = words.random()
            // A random UUID string starts with lowercase hex digits, so the suffix is four hex
            // characters, giving names such as "Scout-3f9a".
            val suffix = UUID.randomUUID().toString().take(4)
            return "$word-$suffix"
        }
    }
}
