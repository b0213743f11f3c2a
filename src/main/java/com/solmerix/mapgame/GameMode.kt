/*
 * Enumerates four game modes; ordinals follow declaration order, from TODAY at 0 to UNSELECTED at
 * 3.
 */
package com.solmerix.mapgame

enum class GameMode {
    TODAY,
    PRACTICE,
    RANKED,
    UNSELECTED
}
