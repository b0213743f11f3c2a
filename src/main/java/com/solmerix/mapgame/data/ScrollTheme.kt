/*
 * Maps each of the two scroll themes to drawable resources and Compose colours. Every property is
 * a getter that switches on the constant, so nothing is stored per instance. Because each when is
 * an expression, adding a constant fails to compile until every getter gets a branch.
 */
package com.solmerix.mapgame.data

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import com.solmerix.mapgame.R
import com.solmerix.mapgame.errorColor

enum class ScrollTheme {
    LIGHT,
    DARK;

    val scrollImage: Int
        /**
         * The annotation on the getter lets lint check that callers treat this Int as a drawable
         * resource id.
         */
        @DrawableRes
        get() = when (this) {
            LIGHT -> R.drawable.scroll_empty
            DARK -> R.drawable.scroll_empty_dark
        }

    val medalImage: Int
        @DrawableRes
        get() = when (this) {
            LIGHT -> R.drawable.medal
            DARK -> R.drawable.medal_dark
        }

    val checkmarkImage: Int
        @DrawableRes
        get() = when (this) {
            LIGHT -> R.drawable.checkmark_scroll
            DARK -> R.drawable.checkmark_scroll_dark
        }

    val errorImage: Int
        @DrawableRes
        get() = when (this) {
            LIGHT -> R.drawable.cross_dark
            DARK -> R.drawable.cross_dark
        }

    val textColor: Color
        get() = when (this) {
            LIGHT -> Color.Black
            DARK -> Color(0xFFEFEFEF)
        }

    val mapDefaultColor: Color
        get() = when (this) {
            LIGHT -> Color(0xFF525252)
            DARK -> Color(0xFFDEDEDE)
        }

    val mapFoundColor: Color
        get() = when (this) {
            LIGHT -> Color(0xFF73AF48)
            DARK -> Color(0xFFFFC133)
        }

    val mapNotFoundColor: Color
        get() = when (this) {
            // Light reuses the app-wide errorColor, while dark uses its own literal.
            LIGHT -> errorColor
            DARK -> Color(0xFFFF5733)
        }
}
