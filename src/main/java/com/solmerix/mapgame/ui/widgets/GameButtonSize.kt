/*
 * Maps a requested button size to a concrete font size and padding set, taking the window width
 * class and screen height from composition locals unless they are passed in. Short compact screens
 * force the smallest set, while wider windows swap phone sizes for tablet ones.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.window.core.layout.WindowWidthSizeClass
import com.solmerix.mapgame.LocalWindowSizeClass

enum class GameButtonSize(val fontSize: TextUnit, val horizontalPadding: Dp, val verticalPadding: Dp) {
    EXTRA_SMALL(12.sp, 10.dp, 6.dp),
    SMALL(14.sp, 12.dp, 8.dp),
    MEDIUM(17.sp, 18.dp , 12.dp),
    LARGE(20.sp, 24.dp, 16.dp),
    TABLET_SMALL(18.sp, 16.dp, 12.dp),
    TABLET_MEDIUM(22.sp, 24.dp, 16.dp),
    TABLET_LARGE(26.sp, 32.dp, 20.dp);

    companion object {
        // Adapts the requested size to the window width class and screen height
        @Composable
        fun fromWindowSize(
            baseSize: GameButtonSize,
            windowWidthSizeClass: WindowWidthSizeClass = LocalWindowSizeClass.current.windowWidthSizeClass,
            screenHeightDp: Int = LocalConfiguration.current.screenHeightDp
        ) : GameButtonSize {
            var size = baseSize
            val isShortScreen = screenHeightDp < 650
            // Matches on width class paired with shortness, and pairs not listed, such as EXPANDED
            // on a 600dp-high screen, hit no branch and keep baseSize, while COMPACT at 600dp
            // becomes EXTRA_SMALL whatever was asked.
            when(windowWidthSizeClass to isShortScreen){
                WindowWidthSizeClass.COMPACT to true -> size = EXTRA_SMALL
                WindowWidthSizeClass.COMPACT to false -> {}
                WindowWidthSizeClass.MEDIUM to false  -> {
                    size = when(size){
                        SMALL -> TABLET_SMALL
                        MEDIUM -> TABLET_MEDIUM
                        LARGE -> TABLET_LARGE
                        else -> size
                    }
                }
                WindowWidthSizeClass.EXPANDED to false  -> {
                    size = when(size){
                        SMALL -> TABLET_SMALL
                        // Unlike the MEDIUM width branch, MEDIUM here jumps straight to
                        // TABLET_LARGE, giving 26sp text with 32dp and 20dp padding.
                        MEDIUM -> TABLET_LARGE
                        LARGE -> TABLET_LARGE
                        else -> size
                    }
                }
            }
            return size
        }
    }
}
