/*
 * Starts the app the way the launcher does and checks that the main menu appears. The test
 * resolves the launcher intent, checks that it targets MainActivity, and opens that activity. It
 * then checks each menu button by its text and saves a PNG picture of the screen.
 */
package com.solmerix.mapgame

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start as the launcher starts it; also the start command of the README
 * (`mvn -B test -Dtest=AppStartTest`), which leaves a picture of the menu in target/mapgame-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * An empty compose rule has no activity of its own, so the test launches MainActivity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherIntentOpensTheMenu() {
        startStandIns()
        val context: Context = ApplicationProvider.getApplicationContext()
        // The !! fails the test when the package has no launcher entry.
        val launch: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // use closes the scenario when the block ends, even after a failed check.
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitForMenu()
            // Each of these eight texts must be on screen.
            for (button in listOf("PLAY", "LEADERBOARD", "STATS", "COUNTRYDEX", "SETTINGS", "REMOVE ADS", "TUTORIAL", "ABOUT")) {
                compose.onNodeWithText(button).assertExists()
            }
            // mkdirs makes sure the folder exists, so opening the file's output stream does not
            // fail when target is missing.
            File("target").mkdirs()
            val picture = scenario.picture()
            // PNG is lossless, so the quality value 100 does not affect the file.
            File("target/mapgame-start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
