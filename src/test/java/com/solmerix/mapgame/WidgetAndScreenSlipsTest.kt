/*
 * Checks single user-visible behaviours of widgets and screens. Most content is composed alone
 * through showAlone in a plain ComponentActivity with a fixed window size class. The history test
 * uses MainActivity instead, and the import and hint tests call screen functions directly. setUp
 * resets Firestore data and entitlements before each test, so every test starts as a new player.
 * Compose snapshot state lets a test change inputs while the content is on screen and then wait
 * for recomposition.
 */
package com.solmerix.mapgame

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.window.core.layout.WindowSizeClass
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.Hint
import com.solmerix.mapgame.data.HintType
import com.solmerix.mapgame.data.RankedStats
import com.solmerix.mapgame.data.Stats
import com.solmerix.mapgame.ui.screens.ImportError
import com.solmerix.mapgame.ui.screens.explainGuessResult
import com.solmerix.mapgame.ui.screens.runTransferImport
import com.solmerix.mapgame.ui.theme.MapGameTheme
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.ui.widgets.NicknameChangeSheet
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel
import com.solmerix.mapgame.viewmodel.NetworkManager
import com.solmerix.mapgame.viewmodel.OfflineRankedGamesManager
import com.solmerix.mapgame.viewmodel.RankedStatsManager
import com.solmerix.mapgame.viewmodel.StatsManager
import com.solmerix.mapgame.viewmodel.TransferStatsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/** Slips in widgets and screens that a user would see. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WidgetAndScreenSlipsTest {
    /**
     * The rule launches nothing, so each test starts its own activity and the rule queries what is
     * on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Clears Firestore data and paid entitlements, as in the other test class.
        startStandIns()
    }

    /** Shows content alone in a plain activity (the test manifest's activity is not merged here). */
    private fun showAlone(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
        // Registers ComponentActivity with the shadow package manager so ActivityScenario can
        // resolve it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        return ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            // The size class matches the configured w411dp-h891dp screen and is provided to the
            // content.
            it.setContent { CompositionLocalProvider(LocalWindowSizeClass provides WindowSizeClass.compute(411f, 891f), content = content) }
        }
    }

    @Test
    fun nicknameSheetAllowsOnlyWhatTheViewModelSaves() {
        // A real view model with the Firestore instance and the app's managers, so the sheet
        // applies the same name check the view model uses.
        val leaderboard = LeaderboardViewModel(
            context, FirebaseFirestore.getInstance(), NetworkManager(context),
            OfflineRankedGamesManager(context), HapticsManager(context)
        )
        showAlone {
            CompositionLocalProvider(LocalLeaderboardViewModel provides leaderboard) {
                MapGameTheme { NicknameChangeSheet(onDismiss = {}) }
            }
        }.use {
            val rule = "4-20 characters: letters, numbers, spaces, hyphens, underscores only"
            val field = compose.onNode(hasSetTextAction())
            // "abc" has 3 characters, one short of the 4-character minimum, so the rule text
            // shows.
            field.performTextReplacement("abc")
            compose.onNodeWithText(rule).assertExists()
            compose.onNodeWithText("SAVE").performClick()
            // With an invalid name, Save does nothing, so the user-ID error never appears.
            compose.onNodeWithText("User ID not found. Please try again.").assertDoesNotExist()
            // A tab is not among the allowed characters, even though the name has 5 characters.
            field.performTextReplacement("ab\tcd")
            compose.onNodeWithText(rule).assertExists()
            // A name the view model takes: Save runs (and, with no user yet, says so).
            field.performTextReplacement("ab cd")
            compose.onNodeWithText(rule).assertDoesNotExist()
            compose.onNodeWithText("SAVE").performClick()
            // The user-ID error proves Save ran, since no user exists yet.
            compose.onNodeWithText("User ID not found. Please try again.").assertExists()
        }
    }

    @Test
    fun gameButtonFiresOnACompletedPressWithItsNewestOnClick() {
        val clicks = mutableListOf<String>()
        // Snapshot state, so changing target recomposes the content with a new onClick that
        // captures the new value.
        var target by mutableStateOf("first")
        showAlone { val t = target; GameButton(text = "Go", onClick = { clicks += t }) }.use {
            val button = compose.onNodeWithText("GO")
            // A press dragged off the button is cancelled.
            button.performTouchInput { down(center); moveTo(Offset(-400f, centerY)); up() }
            compose.waitForIdle()
            assertEquals(emptyList<String>(), clicks)
            button.performClick()
            target = "second"
            compose.waitForIdle()
            button.performClick()
            compose.waitForIdle()
            // The second click uses the lambda from the latest composition, which shows the button
            // does not keep its first onClick.
            assertEquals(listOf("first", "second"), clicks)
        }
    }

    @Test
    fun statusBarLightIconsGivesLightIcons() {
        // isAppearanceLightStatusBars being true means dark icons, so light icons require it to be
        // false.
        var lightIcons by mutableStateOf(true)
        showAlone { MapGameTheme(statusBarLightIcons = lightIcons) {} }.use { scenario ->
            fun darkIconsShown(): Boolean {
                compose.waitForIdle()
                var dark = false
                scenario.onActivity { dark = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
                return dark
            }
            assertFalse(darkIconsShown())
            lightIcons = false
            assertTrue(darkIconsShown())
        }
    }

    @Test
    fun historiesListRankedSessionsNewestFirstAndEveryGuessOfALostDay() {
        fun game(n: Int, date: String, won: Boolean, guesses: List<String>) =
            Game(n, 1000 * n, date, 2, 30_000L, guesses, won, "Peru")
        // Two dates with three games each give games 1 to 6, numbered i*3+it, so the second date's
        // second game is 5. Game 7 stands alone on the newest date.
        val ranked = listOf("31/01/2025", "01/02/2025").flatMapIndexed { i, date ->
            (1..3).map { game(i * 3 + it, date, true, listOf("Peru")) }
        } + game(7, "02/02/2025", true, listOf("Peru")) // a newest game with no full session
        RankedStatsManager(context).saveStats(RankedStats(ranked.toMutableList(), 6, 21_000, 3_500, 6, 100f, 2, 30_000L))
        // A lost daily game on the 14th of the month the calendar opens on (never a padding day).
        val day = YearMonth.now().atDay(14).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        StatsManager(context).saveStats(
            Stats(mutableListOf(game(5, day, false, listOf("France", "Spain", "Italy"))), 0, 0, 1, 0, 0, 0, 0f, 2, 30_000L, 5)
        )

        val launch: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitForMenu()
            compose.onNodeWithText("STATS").performClick()
            compose.onNodeWithText("RANKED").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("GAME HISTORY").performClick()
            // History rows show dates as dd/MM/yy.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("31/01/25")).fetchSemanticsNodes().isNotEmpty() }
            val feb = compose.onNodeWithText("01/02/25").fetchSemanticsNode().positionInRoot.y
            val jan = compose.onNodeWithText("31/01/25").fetchSemanticsNode().positionInRoot.y
            // A smaller y is higher on screen, so the later session must come first.
            assertTrue("newest session first", feb < jan)
            // The lone game 7 on 02/02 must not be listed.
            compose.onNodeWithText("02/02/25").assertDoesNotExist()

            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("DAILY").performClick()
            // Waits for exactly one GAME HISTORY label before clicking it.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("GAME HISTORY")).fetchSemanticsNodes().size == 1 }
            compose.onNodeWithText("GAME HISTORY").performClick()
            // The list also keeps the month above composed, off screen: take the 14 below this month's header.
            val month = YearMonth.now().let { it.month.getDisplayName(TextStyle.FULL, Locale.getDefault()) + " ${it.year}" }
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(month)).fetchSemanticsNodes().isNotEmpty() }
            val headerTop = compose.onNodeWithText(month).fetchSemanticsNode().boundsInRoot.top
            val days = compose.onAllNodesWithText("14")
            // Picks the first "14" below this month's header, skipping the one in the month above.
            days[days.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top > headerTop }].performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("You lost!")).fetchSemanticsNodes().isNotEmpty() }
            // A lost day lists every guess in order.
            compose.onNodeWithText("Guesses: France, Spain, Italy.").assertExists()
        }
    }

    @Test
    fun unparseableStatsDocumentIsReportedAsInvalidData() {
        // games is a string rather than a list, so the stats cannot be parsed.
        FirebaseFirestore.getInstance().collection("statsData").document("red-river-12")
            .set(mapOf("stats" to mapOf("games" to "not a list")))
        val error = mutableStateOf<ImportError?>(null)
        val failed = mutableStateOf(false)
        runBlocking {
            // Only the failed flag and the error are checked after the import.
            runTransferImport(
                TransferStatsManager(context, StatsManager(context), FirebaseFirestore.getInstance()),
                mutableStateOf(""), "red-river-12", mutableStateOf(true), mutableStateOf(false), failed, error
            )
        }
        assertTrue(failed.value)
        assertEquals("Invalid stats data. Please try again or contact support.", error.value?.message)
    }

    @Test
    fun capitalHintExplanationReadsWithSingleSpaces() {
        val hint = Hint(HintType.CAPITAL_NOT_LARGEST, emptyList())
        // Each explanation must have single spaces, whether the flag is true or false.
        assertEquals("Its capital is not the largest city.", explainGuessResult("Peru", hint, true).text)
        assertEquals("Its capital is the largest city.", explainGuessResult("Peru", hint, false).text)
    }
}
