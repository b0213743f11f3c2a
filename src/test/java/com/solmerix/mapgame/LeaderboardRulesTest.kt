/*
 * Checks LeaderboardViewModel against Firestore data that the tests write themselves. It covers
 * rank and total counts per leaderboard, the upload of today's session score, and twist unlocks
 * from counts in the user's profile. setUp calls AndroidThreeTen.init, then
 * firestore.clearStandInData, then online, before each test. model saves the given profile with
 * saveProfile and only then builds the view model. game and session build Game and RankedSession
 * values that differ only in the fields each test varies.
 */
package com.solmerix.mapgame

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.jakewharton.threetenabp.AndroidThreeTen
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.data.TwistStats
import com.solmerix.mapgame.data.UserProfile
import com.solmerix.mapgame.utils.getToday
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.NetworkManager
import com.solmerix.mapgame.viewmodel.OfflineRankedGamesManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The leaderboard rules: ranks and totals, today's better-score-only upload, twist unlocks. */
@RunWith(RobolectricTestRunner::class)
class LeaderboardRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Lazy so that getToday is first called inside a test, after setUp has run
     * AndroidThreeTen.init.
     */
    private val today by lazy { "daily_scores/${getToday()}/scores" }

    @Before
    fun setUp() {
        AndroidThreeTen.init(context) // as the app's start does (WargamesPathsManager)
        firestore.clearStandInData()
        online(context)
    }

    @Test
    fun rankIsOnePlusTheHigherScoresAndTotalsCountEveryone() = runBlocking {
        seed(today, "a" to 900, "me" to 800, "b" to 800, "c" to 700)
        seed("all_time_scores", "a" to 9_000, "b" to 8_000)
        seed("daily_scores_twisted/${getToday()}/scores", "me" to 50)
        seed("all_time_scores_twisted", "a" to 6_000, "me" to 5_000, "b" to 4_000)
        val model = model(UserProfile(userId = "me", nickname = "me", dateCreated = Date(), isDefaultNickname = false))

        val classic = model.fetchRankAndTotalCountsOnly(isTwisted = false)
        assertEquals(2, classic.todayRank)    // only the 900 is higher; the other 800 ties
        assertEquals(4, classic.todayTotal)
        assertEquals(0, classic.alltimeRank)  // no all-time score yet
        assertEquals(2, classic.alltimeTotal)
        val twisted = model.fetchRankAndTotalCountsOnly(isTwisted = true)
        // Twisted: the user's 50 is alone today, so rank 1 of 1. All time, 6,000 beats the user's
        // 5,000, so rank 2 of 3.
        assertEquals(listOf(1, 1, 2, 3), listOf(twisted.todayRank, twisted.todayTotal, twisted.alltimeRank, twisted.alltimeTotal))
        assertEquals("twisted", twisted.leaderboardType)
    }

    @Test
    fun todaysScoreIsReplacedOnlyByABetterOneOfTheSameKind() = runBlocking {
        val model = model(UserProfile(userId = "me", nickname = "me", dateCreated = Date(), isDefaultNickname = false))
        // Reads the user's document under path straight from the returned task's result.
        fun stored(path: String = today) = firestore.collection(path).document("me").get().result

        assertTrue(model.checkFinalScoreForUser(session(50_000, "France")))
        assertEquals(50_000L, stored().getLong("score"))
        assertTrue(model.lbState.value.isNewScoreForToday)

        // A lower score and then an equal one are both accepted, but they leave the stored score
        // and the games from the France session in place.
        for ((score, country) in listOf(40_000 to "Japan", 50_000 to "Brazil")) {  // lower, then equal
            assertTrue(model.checkFinalScoreForUser(session(score, country)))
            assertEquals(50_000L, stored().getLong("score"))
            assertEquals("France", (stored().get("games") as List<*>).map { (it as Map<*, *>)["countryToGuess"] }.first())
            assertFalse(model.lbState.value.isNewHighScore)
            // prevScore reports the stored best that the new score was compared with.
            assertEquals(50_000, model.lbState.value.prevScore)
        }

        assertTrue(model.checkFinalScoreForUser(session(60_000, "Egypt")))
        assertEquals(60_000L, stored().getLong("score"))
        assertTrue(model.lbState.value.isNewHighScore)

        // A twisted session keeps its own best for today, in its own collection.
        assertTrue(model.checkFinalScoreForUser(session(40_000, "Kenya", setOf(Twist.FLIP))))
        assertEquals(40_000L, stored("daily_scores_twisted/${getToday()}/scores").getLong("score"))
        assertEquals(60_000L, stored().getLong("score"))

        // A classic score above 100,000 cannot be right: it is reported, not uploaded.
        model.checkFinalScoreForUser(session(100_001, "India"))
        assertTrue(model.lbState.value.hasError)
        // The stored classic best is still the 60,000 from before.
        assertEquals(60_000L, stored().getLong("score"))
    }

    @Test
    fun twistsUnlockWhenTheirCountsReachTheThresholds() {
        // The user document exists before any update and is read back at the end for the unlocked
        // twists and stats.
        firestore.collection("users").document("me").set(mapOf("nickname" to "me"))
        val model = model(UserProfile(userId = "me", nickname = "me", dateCreated = Date(), isDefaultNickname = false,
            twistStats = TwistStats(dailyGamesWon = 4, rankedGamesPlayed = 9, rankedGamesOver90k = 9, rankedGamesOver95k = 4, lowHintWins = 6),
            hasTwistsAvailable = true))
        // Three games of four hints each. The Ephemeral progress below shows they leave
        // lowHintWins at 6.
        val fourHints = List(3) { game(it + 1, hintsUsed = 4) }

        // 10th session at exactly 95,000: Nameless (10 played) and Ghosts (10 over 90k); not Flip (over 95k is strict).
        model.updateTwistStatsForRankedGames(fourHints, 95_000)
        assertEquals(setOf(Twist.NAMELESS, Twist.GHOSTS), model.newUnlockedTwists.value)
        // Flip stays at 4 of 5 because 95,000 is not over 95,000, and Ephemeral stays at 6 of 7.
        assertEquals(4 to 5, model.getTwistProgress(Twist.FLIP))
        assertEquals(6 to 7, model.getTwistProgress(Twist.EPHEMERAL))

        // A daily win with 3 hints: 5th daily win (Borderless) and 7th low-hint win (Ephemeral).
        model.updateTwistStats(game(1, hintsUsed = 3), GameMode.TODAY)
        assertEquals(setOf(Twist.BORDERLESS, Twist.EPHEMERAL), model.newUnlockedTwists.value)

        // 95,001 lifts the over-95k count to 5, which unlocks Flip. This is the second ranked
        // session in the test, so rankedGamesPlayed reaches 11.
        model.updateTwistStatsForRankedGames(fourHints, 95_001)
        assertEquals(setOf(Twist.FLIP), model.newUnlockedTwists.value)
        assertEquals(Twist.entries.toSet(), model.unlockedTwists)
        val user = firestore.collection("users").document("me").get().result
        // Twist names are stored in lowercase.
        assertEquals(Twist.entries.map { it.name.lowercase() }.toSet(), (user.get("unlockedTwists") as List<*>).toSet())
        assertEquals(11, ((user.get("twistStats") as Map<*, *>)["rankedGamesPlayed"] as Number).toInt())
    }

    private fun model(profile: UserProfile): LeaderboardViewModel {
        // Saves the profile first, so the new view model starts from it.
        saveProfile(context, profile)
        return LeaderboardViewModel(context, firestore, NetworkManager(context), OfflineRankedGamesManager(context), HapticsManager(context))
    }

    /**
     * Fixed values for every field except number, hints, country and twists.
     */
    private fun game(number: Int, hintsUsed: Int, country: String = "France", twists: Set<Twist> = emptySet()) =
        Game(number, 90_000, "01/01/2025", hintsUsed, 10_000L, listOf(country), true, country, twists = twists)

    /**
     * Three games with two hints each, under the given session score.
     */
    private fun session(score: Int, country: String, twists: Set<Twist> = emptySet()) =
        RankedSession(MutableList(3) { game(it + 1, 2, country, twists) }, score)
}
