/*
 * Checks that a practice game number saved by one PracticeGamesManager is reported as played by a
 * new instance on the same context, while a different number is not.
 */
package com.solmerix.mapgame

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.solmerix.mapgame.viewmodel.PracticeGamesManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PracticeGamesManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun playedPracticeQuizIsRememberedAfterRestart() {
        PracticeGamesManager(context).savePracticeGamePlayed(42)

        // A new instance acts as the restart, so the answer cannot come from the first object.
        val afterRestart = PracticeGamesManager(context)
        assertTrue(afterRestart.hasPlayedGame(42))
        assertFalse(afterRestart.hasPlayedGame(43))
    }
}
