package com.solmerix.mapgame

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.google.firebase.firestore.FirebaseFirestore
import com.solmerix.mapgame.data.Quiz
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.mInterstitialAd
import com.solmerix.mapgame.viewmodel.PracticeStatsManager
import com.solmerix.mapgame.viewmodel.practiceGamesFileName
import com.solmerix.mapgame.viewmodel.practiceGamesKey
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import com.solmerix.mapgame.viewmodel.SettingsManager
import com.solmerix.mapgame.viewmodel.StatsManager
import com.solmerix.mapgame.viewmodel.documentToQuiz
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit
import java.time.Duration

/**
 * The daily and practice games as a player drives them from the launcher.
 * A tall screen, so the 200x100 map is fitted to the width (scale = map width / 200). It stays
 * 320 dp wide (Robolectric's default): on a wider screen the results dialog, whose message text
 * has an inline icon, is measured at two widths on every pass and Compose never gets idle.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp")
class DailyAndPracticeGameTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun standIns() {
        startStandIns()
        // The player has switched the country picker on (Settings); everything else is a new player's.
        SettingsManager(context).shouldUseTextGuess = true
        online(context)
    }

    @Test
    fun dailyGameIsPlayedByMapAndNameScoredSharedAndReopenedFinished() {
        ActivityScenario.launch<MainActivity>(launchIntent()).use { scenario ->
            compose.waitForMenu()
            compose.onNodeWithText("PLAY").performClick()
            compose.onNodeWithText("TODAY").performClick()
            passOnboarding()
            val gameNumber = ChronoUnit.DAYS.between(firstDay, LocalDate.now()).toInt() + 1
            val quiz = documentToQuiz(
                FirebaseFirestore.getInstance().collection("quizzes").document("$gameNumber").get().result
            )
            val answer = quiz.countryToGuess
            fun hidden(shown: Int) = 15 * (quiz.hints.size - shown)
            compose.waitUntil(10_000) { hiddenHints() == hidden(0) }

            // Russia is never a daily answer; its map point (162, 14) lies well inside it.
            val russia = mapPoint(162f, 14f)
            compose.onNodeWithText("START GAME").performClick()
            // The running timer redraws every frame, so Compose is never idle during play: step its frames.
            compose.mainClock.autoAdvance = false
            until { hiddenHints() == hidden(1) && timerText() != "00:000" }

            compose.onRoot().performTouchInput { click(russia) }
            until { lives() == 9 && hiddenHints() == hidden(2) }
            assertEquals(errorColor.toArgb(), pixelAt(scenario, russia))

            compose.onRoot().performTouchInput { click(russia) }
            repeat(10) { compose.mainClock.advanceTimeByFrame() }
            assertEquals(9, lives())

            guessByName("Norway")
            until { lives() == 8 && hiddenHints() == hidden(3) }
            guessByName(answer)
            until { compose.onAllNodesWithText("MapGame #$gameNumber").fetchSemanticsNodes().isNotEmpty() }

            val game = StatsManager(context).stats.games.single()
            assertEquals(listOf("Russia", "Norway", answer), game.guesses)
            assertTrue(game.didWin)
            assertEquals(gameNumber, game.gameNumber)

            // The results come 4 s after the end; the win's confetti keeps Compose busy until they are seen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            until { compose.onAllNodesWithText("SHARE").fetchSemanticsNodes().isNotEmpty() }
            compose.mainClock.advanceTimeBy(3_000) // the score counts up
            until { compose.onAllNodesWithText(getLocaleInt(game.score)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Scoring Explanation").performClick()
            until { compose.onAllNodesWithText("Country found").fetchSemanticsNodes().isNotEmpty() }
            // 3 hints used: 1500 × (10 + … + 3) + 1500 × 7
            compose.onNodeWithText("+" + getLocaleInt(88_500)).assertExists()
            compose.onNodeWithText("OK").performClick()
            until { compose.onAllNodesWithText("Country found").fetchSemanticsNodes().isEmpty() }

            compose.onNodeWithText("SHARE").performClick()
            val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("#MapGame $gameNumber:\nFound the country"))
            until { countdown() }

            // Then come the notification prompt (2 s) and the interstitial (4 s later), shown and dismissed.
            val ad = mInterstitialAd
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            until { mInterstitialAd !== ad && compose.onAllNodesWithText("NOT NOW").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("NOT NOW").performClick()
            until { compose.onAllNodesWithText("NOT NOW").fetchSemanticsNodes().isEmpty() }

            Espresso.pressBack() // the dialog
            until { compose.onAllNodesWithText("RESULTS").fetchSemanticsNodes().isNotEmpty() }
            compose.mainClock.autoAdvance = true
            Espresso.pressBack() // the game
            compose.onNodeWithText("TODAY").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("MapGame #$gameNumber").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("RESULTS").assertExists()
            assertEquals(0, compose.onAllNodesWithText("START GAME").fetchSemanticsNodes().size)
            assertEquals(8, lives())
        }
    }

    @Test
    fun practiceGamePlaysAQuizOfTheFileAndPlayAgainStartsAnUnplayedOne() {
        val quizzes = Json.decodeFromString(
            ListSerializer(Quiz.serializer()),
            context.assets.open("practice_quizzes.json").bufferedReader().use { it.readText() }
        )
        ActivityScenario.launch<MainActivity>(launchIntent()).use {
            compose.waitForMenu()
            compose.onNodeWithText("PLAY").performClick()
            compose.onNodeWithText("PRACTICE").performClick()
            passOnboarding()
            val first = playedPracticeQuizzes().single()
            compose.onNodeWithText("START GAME").performClick()
            compose.mainClock.autoAdvance = false
            guessByName(quizzes[first].countryToGuess)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            until { compose.onAllNodesWithText("PLAY AGAIN").fetchSemanticsNodes().isNotEmpty() }
            val stats = PracticeStatsManager(context).stats
            assertEquals(1, stats.gamesPlayed)
            assertEquals(quizzes[first].countryToGuess, stats.games.single().countryToGuess)
            assertTrue(stats.games.single().didWin)

            compose.onNodeWithText("PLAY AGAIN").performClick()
            until { compose.onAllNodesWithText("START GAME").fetchSemanticsNodes().isNotEmpty() }
            compose.mainClock.autoAdvance = true
            val played = playedPracticeQuizzes()
            assertEquals(2, played.size)
            val next = (played - first).single()
            // The new quiz's hints, none shown yet.
            assertEquals(15 * quizzes[next].hints.size, hiddenHints())
        }
    }

    /** The practice quizzes recorded as played, by index in practice_quizzes.json. */
    private fun playedPracticeQuizzes(): Set<Int> =
        context.getSharedPreferences(practiceGamesFileName, Context.MODE_PRIVATE)
            .getStringSet(practiceGamesKey, emptySet())!!.map { it.toInt() }.toSet()

    private fun launchIntent(): Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!

    /** A new player first pages through the how-to-play dialog. */
    private fun passOnboarding() {
        for (button in listOf("NEXT", "NEXT", "LET'S GO!")) {
            compose.waitUntil(10_000) { compose.onAllNodesWithText(button).fetchSemanticsNodes().isNotEmpty() }
            // The pager also lays out its neighbouring pages: the shown page starts at x >= 0.
            val nodes = compose.onAllNodesWithText(button)
            val onPage = nodes.fetchSemanticsNodes().withIndex()
                .filter { it.value.positionInRoot.x >= 0f }.minBy { it.value.positionInRoot.x }.index
            nodes[onPage].performScrollTo().performClick()
            compose.waitForIdle()
        }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("LET'S GO!").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Where map point (x, y) is on the screen before play starts: the map is centred under START GAME
     * and spans the screen width less MGBorder's 16 dp rings on each side.
     */
    private fun mapPoint(x: Float, y: Float): Offset {
        val centre = compose.onNodeWithText("START GAME").fetchSemanticsNode().boundsInRoot.center
        val scale = (2 * centre.x - 32 * context.resources.displayMetrics.density) / 200f
        return Offset(centre.x + (x - 100f) * scale, centre.y + (y - 50f) * scale)
    }

    private fun guessByName(country: String) {
        compose.onNodeWithText("Select a country...").performClick()
        until { compose.onAllNodesWithText("Search country").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Search country").performTextInput(country.take(4))
        // The list entry, not the typed text (which is the whole name of a short one like "Peru").
        val entry = hasText(country) and !hasSetTextAction()
        until { compose.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(entry).performClick()
        until { compose.onAllNodesWithText("Search country").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("GUESS").performClick()
    }

    /** Waits for the condition, stepping a frame at each look while the test drives the clock. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) {
        if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeByFrame()
        condition()
    }

    /** The colour drawn at a point of the Compose root. */
    private fun pixelAt(scenario: ActivityScenario<MainActivity>, point: Offset): Int {
        var pixel = 0
        scenario.onActivity { activity ->
            val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            pixel = picture.getPixel(point.x.toInt(), point.y.toInt())
        }
        return pixel
    }

    private fun lives() = compose.onAllNodesWithContentDescription("Lives left icon").fetchSemanticsNodes().size

    private fun hiddenHints() = compose.onAllNodesWithText("◻️").fetchSemanticsNodes().size

    private fun timerText(): String? = textsMatching(Regex("\\d\\d:\\d\\d\\d")).firstOrNull()

    private fun countdown() = textsMatching(Regex("\\d\\d:\\d\\d:\\d\\d")).isNotEmpty()

    private fun textsMatching(regex: Regex): List<String> =
        compose.onAllNodes(SemanticsMatcher("text ~ $regex") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { regex.matches(it.text) } == true
        }).fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }
}
