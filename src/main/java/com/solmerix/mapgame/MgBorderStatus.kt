package com.solmerix.mapgame

/**
 * State of the coloured border around the map: none, a correct guess or a wrong one.
 */
enum class MgBorderStatus {
    NONE,
    SUCCESS,
    ERROR
}
