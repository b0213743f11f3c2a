package com.solmerix.mapgame

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Path
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.data.TwistStats
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.data.UserProfile
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.mInterstitialAd
import com.solmerix.mapgame.utils.getToday
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.OfflineRankedGamesManager
import com.solmerix.mapgame.viewmodel.RankedStatsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.util.Date

/** Ranked games and the leaderboard as a player drives them from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RankedAndLeaderboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val firestore get() = FirebaseFirestore.getInstance()
    private val todayPath get() = "daily_scores/${getToday()}/scores"

    @Before
    fun setUp() {
        startStandIns()
    }

    @Test
    fun rankedSessionPlayedOfflineIsScoredQueuedUploadedOnReconnectAndRecorded() {
        setNetwork(false)
        launch().use { scenario ->
            openRanked()
            val vm = gameViewModel(scenario)
            playRankedGame(vm, last = false, next = false)
            val score1 = vm.rankedSession.value.games.single().score
            compose.onNodeWithContentDescription("Check points breakdown").performClick()
            waitFor("Country found")
            compose.onNodeWithText("+" + getLocaleInt(score1)).assertExists()
            // Found at the first hint: no hint matched by a wrong guess, so the parts add up to the score.
            compose.onNodeWithText("Hints matched by your guesses (0 × 1,500)").assertExists()
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText("NEXT GAME").performClick()
            playRankedGame(vm, last = false)
            playRankedGame(vm, last = true)
            compose.onNodeWithText("You've completed all ranked games.").assertExists()
            compose.onNodeWithText("FINAL RESULTS").performClick()
            // Offline: the player is told that the score is sent later.
            waitFor("Your score will be sent when you are back online.")
            compose.onNodeWithText("TRY AGAIN").performClick()
            passTime(500)
            assertTrue(compose.onAllNodes(hasText("You are offline!")).fetchSemanticsNodes().isEmpty())
            waitFor("FINAL")
            compose.mainClock.autoAdvance = true
            listOf("GAME 1", "GAME 2", "GAME 3").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("FINAL").performClick()
            val session = vm.rankedSession.value
            assertEquals(session.games.sumOf { it.score } / 3, session.finalScore)
            waitFor(getLocaleInt(session.finalScore))
            // Offline: the session waits in the queue and nothing reaches the server.
            assertEquals(listOf(session.finalScore), OfflineRankedGamesManager(context).offlineRankedSessions.map { it.finalScore })
            assertTrue(scores(todayPath).isEmpty())
            setNetwork(true)
            compose.waitUntil(5_000) { scores(todayPath).isNotEmpty() }
            val userId = leaderboardViewModel(vm).currentUser.value.userId!!
            val doc = scores(todayPath).single()
            assertEquals(listOf(userId, userId, session.finalScore.toLong()), listOf(doc.id, doc.getString("userId"), doc.getLong("score")))
            assertTrue(OfflineRankedGamesManager(context).offlineRankedSessions.isEmpty())

            // Ranked stats and history show the session.
            repeat(3) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            compose.waitForMenu()
            compose.onNodeWithText("STATS").performClick()
            click("RANKED")
            // One session: its score is both the total and the average.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText(getLocaleInt(session.finalScore))).fetchSemanticsNodes().size == 2 }
            click("GAME HISTORY", scroll = true)
            waitFor("3/3 🏆")
            compose.onNodeWithText(getLocaleInt(session.finalScore)).assertExists()
        }
    }

    @Test
    fun scrollOfTodaysSessionShowsRanksAndIsSavedAndShared() {
        setNetwork(true)
        saveProfile(context, UserProfile(userId = "scroller", nickname = "Scroller", dateCreated = Date(), isDefaultNickname = false))
        seed(todayPath, "a" to 95_000, "b" to 50_000)
        seed("all_time_scores", "scroller" to 300_000, "c" to 400_000)
        // Today's finished session, as the app keeps it.
        val games = listOf("France" to true, "Japan" to false, "Brazil" to true).mapIndexed { i, (country, won) ->
            Game(i + 1, 85_000, java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")), 3, 20_000L, listOf(country), won, country)
        }
        RankedStatsManager(context).saveSessionToLocal(RankedSession(games.toMutableList(), 85_000, gameNumber = 3))
        launch().use { scenario ->
            openRanked()
            click("FINAL RESULTS")
            click("FINAL")
            val label = hasAnyText(rankedScrollButtonLabels.getValue("great"))
            waitFor(label)
            compose.onNode(label).performClick()
            waitFor("GALLERY")
            compose.onNodeWithText("SCORE: ${getLocaleInt(85_000)} POINTS").assertExists()
            compose.onNodeWithText("#2 OF 3").assertExists() // today: 95,000 > 85,000 > 50,000
            compose.onNodeWithText("#2 OF 2").assertExists() // all time: 400,000 > 300,000
            listOf("FRANCE", "JAPAN", "BRAZIL").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithContentDescription("not found").assertExists() // Japan was missed

            // Saving: on this SDK straight into Pictures, without asking for storage permission.
            val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
            val light = saveScroll(scenario, pictures)
            compose.onNode(themeCell()).performClick() // the moon side
            compose.waitForIdle()
            val dark = saveScroll(scenario, pictures)
            assertFalse(light.contentEquals(dark)) // the dark scroll is drawn differently
            compose.onNode(themeCell()).performTouchInput { swipeLeft() } // back to the sun side by a swipe
            compose.waitForIdle()
            assertTrue(light.contentEquals(saveScroll(scenario, pictures)))

            compose.onNodeWithText("MORE").performClick()
            val chooser = nextStartedActivity()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("image/png", send.type)
            assertSharedPng(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)
            compose.onNodeWithText("IG STORIES").performClick()
            val stories = nextStartedActivity()
            assertEquals("com.instagram.share.ADD_TO_STORY", stories.action)
            assertSharedPng(stories.getParcelableExtra("interactive_asset_uri", Uri::class.java)!!)
        }
    }

    @Test
    fun twistsComeAfterThreeSessionsUnlockAndChangeTheMap() {
        setNetwork(true)
        // A player with one ranked session behind them and three twists unlocked earlier.
        saveProfile(context, UserProfile(userId = "twister", nickname = "Twister", dateCreated = Date(), isDefaultNickname = false,
            twistStats = TwistStats(rankedGamesPlayed = 1, lowHintWins = 4), unlockedTwists = setOf(Twist.FLIP, Twist.GHOSTS, Twist.NAMELESS)))
        firestore.collection("users").document("twister").set(mapOf("nickname" to "Twister"))
        launch().use { scenario ->
            openRanked()
            val vm = gameViewModel(scenario)
            // Session 2: the nudge.
            playRankedGame(vm, last = false)
            var ad = mInterstitialAd
            playRankedGame(vm, last = false); playRankedGame(vm, last = true)
            compose.onNodeWithText("SOMETHING'S BREWING...").assertExists()
            compose.onNodeWithText("GOT IT!").performClick()
            assertSame(ad, mInterstitialAd) // no interstitial after this app run's first session
            playAgain(scenario)
            // Session 3: twists arrive, and its three low-hint games unlock Ephemeral (4 + 3 = 7).
            playRankedGame(vm, last = false)
            ad = mInterstitialAd
            playRankedGame(vm, last = false); playRankedGame(vm, last = true)
            compose.onNodeWithText("TWISTS ARE HERE!").assertExists()
            compose.onNodeWithText("NEW TWIST UNLOCKED!").assertExists()
            compose.onNodeWithText("EPHEMERAL  +${getLocaleInt(7_500)}").assertExists()
            repeat(2) { compose.onAllNodes(hasText("AWESOME!"))[0].performClick(); passTime(1_000) }
            assertSame(ad, mInterstitialAd) // nor after the second
            val user = firestore.collection("users").document("twister").get().result
            @Suppress("UNCHECKED_CAST") val stats = user.get("twistStats") as Map<String, Any>
            assertEquals(3, (stats["rankedGamesPlayed"] as Number).toInt())
            assertEquals(7, (stats["lowHintWins"] as Number).toInt())
            assertTrue("ephemeral" in (user.get("unlockedTwists") as List<*>))
            playAgain(scenario, fromFinalTab = true)

            // The drawer: unlocked twists switch on, the locked Borderless does not.
            waitFor(hasContentDescription("Potion"))
            compose.onNodeWithContentDescription("Potion").performClick()
            waitFor("DONE")
            for (name in listOf("FLIP", "GHOSTS", "NAMELESS", "EPHEMERAL", "BORDERLESS")) {
                compose.onNode(hasText(name, substring = true) and hasClickAction()).performScrollTo().performClick()
            }
            compose.waitForIdle()
            assertEquals(setOf(Twist.FLIP, Twist.GHOSTS, Twist.NAMELESS, Twist.EPHEMERAL), vm.uiState.value.activeTwists)
            compose.onNodeWithText("Bonus for the next game: +${getLocaleInt(37_500)}").assertExists()
            compose.onNodeWithText("DONE").performClick()

            val before = vm.uiState.value.paths
            val canada = bounds(before.first { it.country == "Canada" && !it.id.contains("label") }.path)
            assertTrue(before.filter { it.id.contains("label") }.all { it.fill.alpha > 0f })
            compose.mainClock.autoAdvance = false
            compose.onNodeWithText("START GAME").performClick()
            passTime(600) // the twists' set-up
            val after = vm.uiState.value.paths
            // Flip mirrors the map around (100, 50) on at least one axis.
            val flipped = bounds(after.first { it.country == "Canada" && !it.id.contains("label") }.path)
            val h = near(flipped.left, 200f - canada.right)
            val v = near(flipped.top, 100f - canada.bottom)
            assertTrue((h || v) && (h || near(flipped.left, canada.left)) && (v || near(flipped.top, canada.top)))
            // Nameless hides every label; borders stay (Borderless is off).
            assertTrue(after.filter { it.id.contains("label") }.all { it.fill.alpha == 0f && it.stroke.alpha == 0f })
            assertEquals(before.filter { !it.id.contains("label") }.map { it.stroke.copy(alpha = 1f) }, after.filter { !it.id.contains("label") }.map { it.stroke.copy(alpha = 1f) })
            // Ghosts: some countries vanish (their fade runs on the wall clock).
            compose.waitUntil(5_000) { passTime(100); vm.uiState.value.paths.any { !it.id.contains("label") && it.fill.alpha < 0.5f } }
            // Ephemeral: after a wrong guess only the newest hint is shown.
            val quiz = vm.uiState.value.quiz
            compose.runOnIdle { vm.handleUserGuess(vm.allCountries.keys.first { it != quiz.countryToGuess }) }
            passTime(200)
            assertEquals(0, compose.onAllNodes(hasText(quiz.hints[0].readable!!.text)).fetchSemanticsNodes().size)
            compose.onNodeWithText(quiz.hints[1].readable!!.text).assertExists()

            // The third session of this app run ends with the ranked interstitial, shown and dismissed.
            ad = mInterstitialAd
            compose.runOnIdle { vm.handleUserGuess(quiz.countryToGuess) }
            click("NEXT GAME")
            playRankedGame(vm, last = false); playRankedGame(vm, last = true)
            passTime(1_000)
            assertNotSame(ad, mInterstitialAd)
            assertFalse(vm.uiState.value.shouldShowInterstitialInRanked)
        }
    }

    @Test
    fun leaderboardShowsEachPeriodAndTypeInScoreOrderWithThePlayersRank() {
        setNetwork(true)
        saveProfile(context, UserProfile(userId = "me", nickname = "me", dateCreated = Date(), isDefaultNickname = false))
        seed(todayPath, "ana" to 91_000, "me" to 87_000, "bob" to 93_000, "cy" to 60_000)
        seed("all_time_scores", "ana" to 500_000, "me" to 700_000)
        seed("daily_scores_twisted/${getToday()}/scores", "dee" to 120_000)
        launch().use {
            compose.waitForMenu()
            compose.onNodeWithText("LEADERBOARD").performClick()
            waitFor("cy")
            assertRows("bob" to 93_000, "ana" to 91_000, "me" to 87_000, "cy" to 60_000)
            compose.onNodeWithText("Your rank: #3 of 4").assertExists()

            click("YESTERDAY")
            waitFor("No scores yet")
            compose.onNodeWithText("Players: 0").assertExists()

            click("ALL TIME")
            waitFor("ana")
            assertRows("me" to 700_000, "ana" to 500_000)
            compose.onNodeWithText("Your rank: #1 of 2").assertExists()

            click("TWISTED")
            waitFor("No scores yet")
            click("TODAY")
            waitFor("dee")
            assertRows("dee" to 120_000)
            compose.onNodeWithText("Players: 1").assertExists()
            // A swipe moves the switch too: back to the classic board.
            compose.onNodeWithText("TWISTED").performTouchInput { swipeLeft() }
            waitFor("bob")
        }
    }

    /** The leaderboard's rows, top to bottom: rank, nickname and score. */
    private fun assertRows(vararg rows: Pair<String, Int>) {
        val tops = rows.mapIndexed { i, (name, score) ->
            compose.onNode(hasText("#${i + 1}") and hasText(name) and hasText(getLocaleInt(score))).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals(tops.sorted(), tops)
        assertEquals(rows.size, compose.onAllNodes(hasText("#", substring = true) and hasClickAction()).fetchSemanticsNodes().size)
    }

    /** From the last game's results to the final results; then the FINAL tab's PLAY AGAIN, or back to the board and its PLAY AGAIN. */
    private fun playAgain(scenario: ActivityScenario<MainActivity>, fromFinalTab: Boolean = false) {
        compose.onNodeWithText("FINAL RESULTS").performClick()
        waitFor("FINAL")
        if (fromFinalTab) {
            compose.onNodeWithText("FINAL").performClick()
            passTime(1_000) // until the pager has turned to the final page
            compose.onNodeWithText("PLAY AGAIN").performClick()
        } else {
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("PLAY AGAIN")
            passTime(1_000) // until the leaving screen has faded out
            compose.onNodeWithText("PLAY AGAIN").performClick()
        }
        waitFor("START GAME")
        compose.mainClock.autoAdvance = true // no game running: Compose can idle again
    }

    private fun near(a: Float, b: Float) = kotlin.math.abs(a - b) < 0.01f

    private fun bounds(path: Path) = android.graphics.RectF().also { path.computeBounds(it, true) }

    /** Taps GALLERY and returns the new picture's bytes once the app has saved it. */
    private fun saveScroll(scenario: ActivityScenario<MainActivity>, pictures: File): ByteArray {
        val old = pictures.listFiles()!!.toSet()
        // Robolectric draws only when asked: a drawn frame records the finished scroll for sharing.
        scenario.picture()
        compose.onNodeWithText("GALLERY").performClick()
        var bytes = ByteArray(0)
        compose.waitUntil(5_000) {
            val saved = pictures.listFiles()!!.toSet() - old
            bytes = saved.singleOrNull()?.takeIf { it.name.endsWith(".png") }?.readBytes() ?: bytes
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size) != null
        }
        return bytes
    }

    private fun nextStartedActivity(): Intent {
        val app = shadowOf(context as android.app.Application)
        compose.waitUntil(5_000) { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity
    }

    /** A content URI of the app's FileProvider pointing at a PNG in the cache's shares folder. */
    private fun assertSharedPng(uri: Uri) {
        assertEquals("content", uri.scheme)
        assertEquals("${context.packageName}.fileprovider", uri.authority)
        val file = File(File(context.cacheDir, "shares"), uri.lastPathSegment!!)
        val bytes = file.readBytes()
        assertTrue(BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width > 0)
    }

    /** The right-hand (moon) cell of the scroll's theme switch: the right-most clickable node without text. */
    private fun themeCell(): SemanticsMatcher {
        val nodes = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() }
        val id = nodes.maxByOrNull { it.boundsInRoot.left }!!.id
        return SemanticsMatcher("theme cell") { it.id == id }
    }

    private fun hasAnyText(texts: List<String>) =
        SemanticsMatcher("text in $texts") { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text in texts } == true }

    private fun scores(path: String) = firestore.collection(path).get().result.documents

    /** Robolectric's network: with [on] the active network has internet, and the app hears it come up. */
    private fun setNetwork(on: Boolean) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        if (on) shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(Intent(context, MainActivity::class.java))

    /** Menu → PLAY → RANKED, through the first-time onboarding, up to the game's START GAME. */
    private fun openRanked() {
        compose.waitForMenu()
        compose.onNodeWithText("PLAY").performClick()
        compose.onNodeWithText("RANKED").performClick()
        for (button in listOf("NEXT", "NEXT", "LET'S GO!")) click(button, scroll = true)
        waitFor(hasText("START GAME") or hasText("FINAL RESULTS"))
    }

    /** Plays the next ranked game, finding the country through the view model; leaves its results open. */
    private fun playRankedGame(vm: GameViewModel, last: Boolean, next: Boolean = !last) {
        waitFor("START GAME")
        compose.mainClock.autoAdvance = false // the running game keeps Compose busy
        compose.onNodeWithText("START GAME").performClick()
        passTime(600) // a twisted game's set-up
        compose.runOnIdle { vm.handleUserGuess(vm.uiState.value.quiz.countryToGuess) }
        waitFor(if (last) "FINAL RESULTS" else "NEXT GAME")
        if (next) compose.onNodeWithText("NEXT GAME").performClick()
    }

    /** Passes app time (main looper and Compose clock): the game's frame-driven effects keep Compose from idling. */
    private fun passTime(millis: Long) {
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
        }
    }

    private fun waitFor(text: String) = waitFor(hasText(text))

    private fun click(text: String, scroll: Boolean = false) {
        waitFor(text)
        if (scroll) compose.onNodeWithText(text).performScrollTo()
        compose.onNodeWithText(text).performClick()
    }

    private fun waitFor(matcher: SemanticsMatcher) {
        repeat(100) {
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return
            passTime(100)
        }
        throw AssertionError("${matcher.description} not shown:\n" + compose.onAllNodes(isRoot()).printToString(60))
    }

    /** The running app's GameViewModel (MainActivity holds it in a private state). */
    private fun gameViewModel(scenario: ActivityScenario<MainActivity>): GameViewModel {
        var vm: GameViewModel? = null
        scenario.onActivity { activity ->
            val field = MainActivity::class.java.getDeclaredField("gameViewModel\$delegate").apply { isAccessible = true }
            vm = (field.get(activity) as androidx.compose.runtime.State<*>).value as GameViewModel
        }
        return vm!!
    }

    private fun leaderboardViewModel(vm: GameViewModel): LeaderboardViewModel =
        GameViewModel::class.java.getDeclaredField("leaderboardViewModel").apply { isAccessible = true }.get(vm) as LeaderboardViewModel
}
