package com.solmerix.mapgame.data

/**
 * Words ProfanityFilter rejects, matched whole-word and ignoring case.
 */
val dirtyWords = listOf(
    "fuck",
    "shit",
    "bitch",
    "cunt",
    "asshole",
    "bastard",
    "dick",
    "pussy",
    "whore",
    "slut"
)
