/*
 * Defines a two-valued enum, OFF then ON, with ordinals 0 and 1.
 */
package com.solmerix.mapgame.ui.widgets

enum class ScrollThemeSwitchState {
    OFF, ON
}
