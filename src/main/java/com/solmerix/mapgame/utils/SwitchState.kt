package com.solmerix.mapgame.utils

// Custom switch state enum
enum class SwitchState {
    /**
     * There are only two states. OFF is declared first, so its ordinal is 0.
     */
    OFF, ON
}
