package com.solmerix.mapgame

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.solmerix.mapgame.functions.NicknameFunction

/** Starts the stand-ins the app talks to and points the app's functionsURL setting at them. */
fun startStandIns() {
    System.setProperty("mapgame.functionsURL", NicknameFunction.start())
}

/** Waits until the app has loaded its data and shows the menu. */
fun ComposeTestRule.waitForMenu() {
    waitUntil(30_000) { onAllNodes(hasText("PLAY")).fetchSemanticsNodes().isNotEmpty() }
}
