/*
 * Drives GameViewModel through the same loadMapGameData call the app uses, then plays whole games
 * with setGameMode, startGame and handleUserGuess and reads back uiState, rankedSession and the
 * stats managers. setGameMode runs inside a coroutine on viewModelScope, so mode idles
 * Robolectric's main looper before any assertion reads state. winGame likewise idles thirteen
 * seconds so the end-of-game work has run. Within one view model, mode comes before startGame, and
 * playAgain must come before every later startGame. answer and wrongCountries read the current
 * quiz, so guesses follow whichever country the view model picked.
 */
package com.solmerix.mapgame

import android.app.Activity
import android.content.Context
import android.graphics.RectF
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.StandInStore
import com.solmerix.mapgame.data.Hint
import com.solmerix.mapgame.data.HintType
import com.solmerix.mapgame.data.Quiz
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.utils.calculateTimeDeduction
import com.solmerix.mapgame.utils.loadInterstitial
import com.solmerix.mapgame.utils.mInterstitialAd
import com.solmerix.mapgame.utils.showInterstitial
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.NetworkManager
import com.solmerix.mapgame.viewmodel.OfflineRankedGamesManager
import com.solmerix.mapgame.viewmodel.PracticeGamesManager
import com.solmerix.mapgame.viewmodel.PracticeStatsManager
import com.solmerix.mapgame.viewmodel.RankedStatsManager
import com.solmerix.mapgame.viewmodel.SettingsManager
import com.solmerix.mapgame.viewmodel.StatsManager
import com.solmerix.mapgame.viewmodel.WargamesPathsManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import kotlin.math.abs

/**
 * The game rules the daily, practice and ranked games rest on, on a GameViewModel built by
 * the app's own loadMapGameData, and the ads / review cadence of endGame.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun standIns() {
        startStandIns()
        online(context)
    }

    /**
     * Plays a practice game with two wrong guesses before the win, so three hints are shown at the
     * end, then a second game won on its first guess after a 1.5-second wait. The first game must
     * carry the quick-guess penalty flag and the second must not.
     */
    @Test
    fun guessScoreCountsMatchedShownHintsUnusedHintsAndTime() {
        val vm = newViewModel()
        vm.mode(GameMode.PRACTICE)
        vm.startGame()
        val (first, second) = wrongCountries(vm, 2)
        vm.handleUserGuess(first)
        vm.handleUserGuess(second)
        vm.handleUserGuess(vm.answer())
        val game = vm.uiState.value.game
        // Each guess is checked only against the hints shown when it was made.
        assertEquals(1, game.guessResults[first]!!.size)
        assertEquals(2, game.guessResults[second]!!.size)
        // matched counts the true entries over both wrong guesses, and each one is worth 1500 in
        // the expected score. The wrong countries are random, so this count differs from run to
        // run.
        val matched = game.guessResults[first]!!.count { it } + game.guessResults[second]!!.count { it }
        // 3 hints used: 1500 × (10 + … + 3) + 1500 × 7 unused, 4000 for the country, less the time.
        assertTrue(vm.uiState.value.hasQuickPenalty)
        assertEquals(calculateTimeDeduction(game.time.toInt()), game.timeDeduction)
        // The constant splits as 1500 × 52 = 78,000 for the hint sum and 1500 × 7 = 10,500 for the
        // unused hints. The time deduction is taken from the game itself, after the line above has
        // checked it against calculateTimeDeduction.
        assertEquals(1500 * matched + 88_500 + 4000 - game.timeDeduction!!, game.score)

        vm.playAgain()
        vm.startGame()
        // A real sleep rather than looper idling, because game.time grows with wall-clock time:
        // the assertion below needs at least 1500 of it, and the wait also leaves hasQuickPenalty
        // off.
        Thread.sleep(1500)
        vm.handleUserGuess(vm.answer())
        val slow = vm.uiState.value.game
        assertFalse(vm.uiState.value.hasQuickPenalty)
        assertTrue(slow.time >= 1500)
        // One hint used and no wrong guesses: 1500 × (10 + … + 1) = 82,500 plus 1500 × 9 = 13,500
        // for the unused hints makes 96,000, with 4000 added for the country.
        assertEquals(96_000 + 4000 - calculateTimeDeduction(slow.time.toInt()), slow.score)
    }

    /**
     * Runs every hint type against one country it holds for and one it does not, through the view
     * model's private matcher.
     */
    @Test
    fun eachHintTypeMatchesTheGuessesItIsTrueOf() {
        val vm = newViewModel()
        // checkIfHintMatchesGuess is private, so it is looked up by reflection and made
        // accessible. invoke returns a boxed Boolean, which is why the checks compare it with true
        // and false instead of using it as a condition.
        val check = GameViewModel::class.java.getDeclaredMethod("checkIfHintMatchesGuess", Hint::class.java, String::class.java)
            .apply { isAccessible = true }
        // hint, a country it is true of, a country it is not
        val rows = listOf(
            Triple(Hint(HintType.HEMISPHERE, listOf("South")), "Bolivia", "Japan"),
            Triple(Hint(HintType.REGION, listOf("Latin America and the Caribbean")), "Bolivia", "Japan"),
            Triple(Hint(HintType.CONTINENT, listOf("Americas")), "Mexico", "Japan"),
            Triple(Hint(HintType.CONTINENT, listOf("South America")), "Bolivia", "Mexico"),
            Triple(Hint(HintType.FLAG_COLOR, listOf("yellow")), "Bolivia", "Japan"),
            Triple(Hint(HintType.FLAG_SYMBOL, listOf("star ⭐")), "Brazil", "Japan"),
            Triple(Hint(HintType.FLAG_SYMBOL, listOf("cross ✝️")), "Switzerland", "Bolivia"),
            Triple(Hint(HintType.ORGANIZATION, listOf("Mercosur")), "Bolivia", "Japan"),
            Triple(Hint(HintType.OFFICIAL_LANGUAGE, listOf("Spanish")), "Bolivia", "Japan"),
            Triple(Hint(HintType.CURRENCY_SYMBOL, listOf("$")), "Chile", "Japan"),
            Triple(Hint(HintType.CAPITAL, listOf("Tokyo")), "Japan", "Bolivia"),
            Triple(Hint(HintType.CAPITAL_STARTS_WITH, listOf("S")), "Bolivia", "Japan"),
            Triple(Hint(HintType.CAPITAL_NOT_LARGEST, listOf("true")), "Bolivia", "Japan"),
            Triple(Hint(HintType.LANDLOCKED, listOf("true")), "Bolivia", "Japan"),
            Triple(Hint(HintType.POPULATION, listOf("more", "100 million")), "Japan", "Bolivia"),
            Triple(Hint(HintType.POPULATION, listOf("less", "100 million")), "Bolivia", "Japan"),
            Triple(Hint(HintType.BORDERS, listOf("Brazil")), "Bolivia", "Japan"),
            Triple(Hint(HintType.NAME_STARTS_WITH, listOf("B")), "Bolivia", "Japan"),
            Triple(Hint(HintType.AREA, listOf("larger", "Japan")), "Bolivia", "Japan"),
            Triple(Hint(HintType.AREA, listOf("smaller", "Bolivia")), "Japan", "Brazil"),
            Triple(Hint(HintType.POSITIONED, listOf("east", "China")), "Japan", "Bolivia"),
            Triple(Hint(HintType.POSITIONED, listOf("south", "Mexico")), "Bolivia", "Japan"),
        )
        // Gathers a message for each row whose matching country does not give true, or whose other
        // country does not give false. A single failed assertion then lists every wrong row
        // instead of stopping at the first.
        val wrong = rows.flatMap { (hint, yes, no) ->
            listOfNotNull(
                "${hint.type} ${hint.value} should match $yes".takeIf { check.invoke(vm, hint, yes) != true },
                "${hint.type} ${hint.value} should not match $no".takeIf { check.invoke(vm, hint, no) != false }
            )
        }
        assertEquals(emptyList<String>(), wrong)
        // Each HintType must appear in at least one row, so a new type added without a row here
        // fails the test.
        assertEquals(HintType.entries.toSet(), rows.map { it.first.type }.toSet())
    }

    /**
     * Nine wrong guesses and then the answer win on the very last hint. A second game of ten wrong
     * guesses loses. A third game, won at once, checks the streak rules against the stored
     * practice stats.
     */
    @Test
    fun lastHintSpentEndsTheGameWonWithTheCountryAndLostWithout() {
        val vm = newViewModel()
        vm.mode(GameMode.PRACTICE)
        vm.startGame()
        val wrong = wrongCountries(vm, 10)
        wrong.take(9).forEach { vm.handleUserGuess(it) }
        // The game starts with one hint and ten lives, and each wrong guess adds a hint and takes
        // a life, so nine misses leave 10 hints in use and 1 life.
        assertEquals(10, vm.uiState.value.game.hintsUsed)
        assertEquals(1, vm.uiState.value.lives)
        assertFalse(vm.uiState.value.isGameEnded)
        vm.handleUserGuess(vm.answer())
        assertTrue(vm.uiState.value.isGameEnded && vm.uiState.value.game.didWin)
        // 10 hints used: 1500 × 10 unused-hint points and 4000 for the country.
        val matched = vm.uiState.value.game.guessResults.filterKeys { it != vm.answer() }.values.sumOf { r -> r.count { it } }
        assertEquals(1500 * matched + 15_000 + 4000 - vm.uiState.value.game.timeDeduction!!, vm.uiState.value.game.score)
        // A first win starts the streak and is the longest so far.
        assertEquals(1 to 1, PracticeStatsManager(context).stats.let { it.currentStreak to it.longestStreak })

        vm.playAgain()
        vm.startGame()
        // Ten misses spend the tenth life, which ends the game as a loss without the answer being
        // guessed.
        wrongCountries(vm, 10).forEach { vm.handleUserGuess(it) }
        val lost = vm.uiState.value
        assertTrue(lost.isGameEnded)
        assertFalse(lost.game.didWin)
        assertEquals(0, lost.lives)
        // The unfound answer is drawn in notFoundColor on the lost map.
        assertEquals(notFoundColor, lost.paths.single { it.country == vm.answer() }.fill)
        val stats = PracticeStatsManager(context).stats
        // Both finished games are kept in order, the win first, and only one of them counts toward
        // gamesWon.
        assertEquals(listOf(true, false), stats.games.map { it.didWin })
        assertEquals(1, stats.gamesWon)
        // A win after the loss starts a new streak; the longest is kept.
        vm.playAgain()
        vm.startGame()
        vm.handleUserGuess(vm.answer())
        assertEquals(1 to 1, PracticeStatsManager(context).stats.let { it.currentStreak to it.longestStreak })
    }

    /**
     * Finishes a daily game with one miss and then the answer, then builds a second view model as
     * after a restart. That model must come back ended, with the same guesses, score, results,
     * lives and map colours.
     */
    @Test
    fun finishedDailyGameIsRestoredAfterARestart() {
        val vm = newViewModel()
        vm.mode(GameMode.TODAY)
        vm.startGame()
        val wrong = wrongCountries(vm, 1).single()
        vm.handleUserGuess(wrong)
        vm.handleUserGuess(vm.answer())
        // Snapshot of the played game, compared later with what the reopened view model loads.
        val played = vm.uiState.value.game.copy()

        val reopened = newViewModel()
        reopened.mode(GameMode.TODAY)
        // There is no startGame call here: setting TODAY mode alone must bring back the finished
        // game, with the results dialog marked as seen.
        val state = reopened.uiState.value
        assertTrue(state.isGameEnded && state.hasSeenResultsDialog)
        assertEquals(listOf(wrong, played.countryToGuess), state.game.guesses)
        assertEquals(played.score, state.game.score)
        assertEquals(played.guessResults, state.game.guessResults)
        // Ten lives less the one miss.
        assertEquals(9, state.lives)
        // The miss is drawn in errorColor and the answer in highlightColor.
        assertEquals(errorColor, state.paths.single { it.country == wrong }.fill)
        assertEquals(highlightColor, state.paths.single { it.country == played.countryToGuess }.fill)
    }

    @Test
    fun practicePickSkipsPlayedQuizzesUntilAllArePlayed() {
        val quizzes = Json.decodeFromString(
            ListSerializer(Quiz.serializer()),
            context.assets.open("practice_quizzes.json").bufferedReader().use { it.readText() }
        )
        val left = 617
        // Marks every quiz index except left as played, which leaves exactly one unplayed quiz to
        // pick.
        PracticeGamesManager(context).apply { quizzes.indices.filter { it != left }.forEach { savePracticeGamePlayed(it) } }

        val vm = newViewModel()
        vm.mode(GameMode.PRACTICE)
        // Practice mode must pick that one quiz, with its hints in the same order.
        assertEquals(quizzes[left].countryToGuess, vm.answer())
        assertEquals(quizzes[left].hints.map { it.value }, vm.uiState.value.quiz.hints.map { it.value })
        // All 1000 played: the record starts over.
        val afterReset = PracticeGamesManager(context)
        // Index 0 was saved as played above, so finding it unplayed shows the record was cleared.
        // left must not be recorded either after the reset.
        assertFalse(afterReset.hasPlayedGame(left) || afterReset.hasPlayedGame(0))
    }

    @Test
    fun rankedSessionEndsAfterItsThirdGame() {
        val vm = newViewModel()
        vm.mode(GameMode.RANKED)
        for (round in 1..3) {
            vm.startGame()
            vm.handleUserGuess(vm.answer())
            // Each win adds one game to the session, and leaving asks for confirmation only while
            // games remain.
            assertEquals(round, vm.rankedSession.value.games.size)
            assertEquals(round < 3, vm.shouldShowLeaveConfirmation())
            // onNextRankedGame moves to the next round. It is not called after the third round,
            // which ends the session.
            if (round < 3) vm.onNextRankedGame()
        }
        val session = vm.rankedSession.value
        assertEquals(listOf(1, 2, 3), session.games.map { it.gameNumber })
        assertEquals(3, session.games.map { it.countryToGuess }.toSet().size)
        // finalScore is the integer mean of the three scores. For example, 90,000, 95,000 and
        // 97,001 sum to 282,001 and give 94,000, with the remainder dropped.
        assertEquals(session.games.sumOf { it.score } / 3, session.finalScore)
        val ranked = RankedStatsManager(context)
        assertTrue(ranked.hasSavedRankedSession())
        // gamesPlayed counts the session once, while games keeps all three of its games.
        assertEquals(1, ranked.stats.gamesPlayed)
        assertEquals(3, ranked.stats.games.size)
    }

    @Test
    fun eachTwistTransformsTheMapFromTheOriginalPaths() {
        val vm = newViewModel()
        val original = vm.uiState.value.paths.associate { it.id to it }
        // Each call sets practice mode again, toggles one twist and starts a game, then returns
        // the paths the new game draws. original was captured before any twist.
        fun play(twist: Twist): List<com.solmerix.mapgame.data.MapGamePath> {
            vm.mode(GameMode.PRACTICE)
            vm.toggleTwist(twist)
            vm.startGame()
            return vm.uiState.value.paths
        }
        fun bounds(path: android.graphics.Path) = RectF().also { path.computeBounds(it, true) }

        val flipped = play(Twist.FLIP).single { it.id == "Russia" }
        val was = bounds(original.getValue("Russia").path)
        val now = bounds(flipped.path)
        // Flipping must mirror Russia's bounds across x = 100 or across y = 50, with each edge
        // within 0.01. For example, x from 120 to 190 becomes 10 to 80.
        val mirroredX = abs(now.left - (200f - was.right)) < 0.01f && abs(now.right - (200f - was.left)) < 0.01f
        val mirroredY = abs(now.top - (100f - was.bottom)) < 0.01f && abs(now.bottom - (100f - was.top)) < 0.01f
        assertTrue("Russia $was flipped to $now", mirroredX || mirroredY)
        // A flip must also set shouldRecalculateBoundingBoxes.
        assertTrue(vm.uiState.value.shouldRecalculateBoundingBoxes)

        val borderless = play(Twist.BORDERLESS)
        // Borderless hides label paths fully, fill and stroke alike, and draws every country
        // outline in defaultColor.
        assertTrue(borderless.filter { it.id.contains("label") }.all { it.fill.alpha == 0f && it.stroke.alpha == 0f })
        assertTrue(borderless.filterNot { it.id.contains("label") }.all { it.stroke == defaultColor })

        play(Twist.GHOSTS)
        // Every country takes part in the fade round (with its label, as no other twist hides them).
        assertEquals(original.keys.filter { it != "labels" }.toSet(), vm.uiState.value.ghostingPaths.keys)

        val nameless = play(Twist.NAMELESS)
        assertTrue(nameless.filter { it.id.contains("label") }.all { it.fill.alpha == 0f })
        // Nameless hides only label fills and leaves country strokes as in the original map, so no
        // borderless styling remains from the previous call.
        assertTrue(nameless.filterNot { it.id.contains("label") }.all { it.stroke == original.getValue(it.id).stroke })
        // The flip was not carried over: every path is back on its original geometry.
        assertEquals(bounds(original.getValue("Russia").path), bounds(nameless.single { it.id == "Russia" }.path))
    }

    /**
     * Checks when shouldShowInterstitial and shouldAskForReview are raised, across one daily game,
     * seven practice games, three ranked sessions and a paid user. The last part checks that an
     * interstitial which cannot be shown still lets play go on.
     */
    @Test
    fun adsFollowEveryDailyGameEveryThirdPracticeGameAndRankedSessionAndReviewTheSeventh() {
        val vm = newViewModel()
        vm.mode(GameMode.TODAY)
        winGame(vm)
        assertTrue(vm.uiState.value.shouldShowInterstitial)
        vm.handleInterstitialDismissed()
        assertFalse(vm.uiState.value.shouldShowInterstitial)
        // Dismissing the ad clears the flag and opens the results dialog.
        assertTrue(vm.uiState.value.displayResultsDialog)

        vm.mode(GameMode.PRACTICE)
        val adAfter = mutableListOf<Int>()
        val reviewAfter = mutableListOf<Int>()
        for (game in 1..7) {
            if (game > 1) vm.playAgain()
            winGame(vm)
            if (vm.uiState.value.shouldShowInterstitial) adAfter += game
            if (vm.uiState.value.shouldAskForReview) reviewAfter += game
            // Both handlers run after each game so that a raised flag does not carry into the next
            // game's count.
            vm.handleInterstitialDismissed()
            vm.handleReviewCompleted()
        }
        // Ads come after the 3rd and 6th practice games, and the review request comes after the
        // 7th.
        assertEquals(listOf(3, 6), adAfter)
        assertEquals(listOf(7), reviewAfter)

        val rankedAdAfter = mutableListOf<Int>()
        vm.mode(GameMode.RANKED)
        for (session in 1..3) {
            // resetRankedSession runs inside a coroutine on viewModelScope, so the looper is idled
            // to let it complete before the next session starts.
            if (session > 1) vm.viewModelScope.launch { vm.resetRankedSession() }.also { idle(0) }
            for (round in 1..3) {
                if (round > 1) vm.onNextRankedGame()
                winGame(vm)
            }
            // The ranked ad is checked once per session, after its third round, and only the third
            // session raises it.
            if (vm.uiState.value.shouldShowInterstitialInRanked) rankedAdAfter += session
            vm.handleInterstitialDismissedInRanked()
        }
        assertEquals(listOf(3), rankedAdAfter)

        // With no_ads in StandInStore.paidEntitlements, a freshly built view model shows no ad,
        // even on the third practice game.
        StandInStore.paidEntitlements.add("no_ads")
        val paid = newViewModel()
        paid.mode(GameMode.PRACTICE)
        for (game in 1..3) {
            if (game > 1) paid.playAgain()
            winGame(paid)
            assertFalse(paid.uiState.value.shouldShowInterstitial)
        }

        // An ad that fails to show (here, one already shown) lets the caller go on, and the next is loaded.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        loadInterstitial(activity)
        // Keeps the loaded ad so it can be put back after being shown.
        val shown = mInterstitialAd!!
        showInterstitial(activity) {}
        // Puts the already-shown ad back into mInterstitialAd, so the next call tries to show it a
        // second time.
        mInterstitialAd = shown
        var continued = false
        showInterstitial(activity) { continued = true }
        assertTrue(continued)
        // The callback ran anyway, and a different ad has been loaded since.
        assertTrue(mInterstitialAd != null && mInterstitialAd !== shown)
    }

    /** The view model as MainActivity gets it: from loadMapGameData with fresh managers. */
    private fun newViewModel(): GameViewModel {
        // Constructed only for what its constructor does; the instance is not kept.
        WargamesPathsManager(context)
        // Purchases is configured with revenueCatKey before loadMapGameData runs.
        Purchases.configure(PurchasesConfiguration.Builder(context, revenueCatKey).build())
        val network = NetworkManager(context)
        val haptics = HapticsManager(context)
        val leaderboard = LeaderboardViewModel(
            context, FirebaseFirestore.getInstance(), network, OfflineRankedGamesManager(context), haptics
        )
        var vm: GameViewModel? = null
        // loadMapGameData hands over the view model through its callback, and runBlocking waits
        // for the call to return. vm!! fails the test if the callback was never invoked.
        runBlocking {
            loadMapGameData(
                context, StatsManager(context), PracticeStatsManager(context), RankedStatsManager(context),
                SettingsManager(context), network, PracticeGamesManager(context), haptics, leaderboard, { vm = it }, {}
            )
        }
        return vm!!
    }

    /** setGameMode as the play screen calls it; TODAY waits for the Firestore stand-in's answer. */
    private fun GameViewModel.mode(mode: GameMode) {
        viewModelScope.launch { setGameMode(mode) }
        // idle(0) runs the main-looper tasks already due without moving the clock, which lets the
        // launched setGameMode finish. The assertion then makes sure a quiz was loaded before any
        // test reads answer().
        idle(0)
        assertTrue(uiState.value.quiz.countryToGuess.isNotEmpty())
    }

    private fun GameViewModel.answer() = uiState.value.quiz.countryToGuess

    /**
     * Returns random distinct countries other than the answer, or fewer than count if there are
     * not enough.
     */
    private fun wrongCountries(vm: GameViewModel, count: Int) =
        vm.allCountries.keys.filter { it != vm.answer() }.shuffled().take(count)

    /** Starts a game, wins it at once and lets its end run (results, ads, review). */
    private fun winGame(vm: GameViewModel) {
        vm.startGame()
        vm.handleUserGuess(vm.answer())
        // Moves the main looper clock 13 seconds forward, so tasks posted with a delay up to that
        // long have run before the caller reads the ad and review flags.
        idle(13)
    }

    /**
     * idleFor runs every main-looper task due within the given time and advances Robolectric's
     * clock by that much.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
