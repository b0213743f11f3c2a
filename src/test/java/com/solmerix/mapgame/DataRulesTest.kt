/*
 * Checks data rules with Robolectric: the sentence for every hint type, and how hints are stored
 * in quiz JSON, stats JSON and game maps. It also covers importing a stats document and merging it
 * into the local stats, clearing saved quizzes, and streak and average values. The last test
 * checks the practice quizzes that ship as assets. A new StatsManager is often created to read
 * back what an earlier instance saved.
 */
package com.solmerix.mapgame

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.solmerix.mapgame.data.CountryInfo
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.Hint
import com.solmerix.mapgame.data.HintType
import com.solmerix.mapgame.data.Quiz
import com.solmerix.mapgame.data.Stats
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.data.jsonToQuiz
import com.solmerix.mapgame.data.jsonToStats
import com.solmerix.mapgame.data.makeHintReadable
import com.solmerix.mapgame.data.quizToJson
import com.solmerix.mapgame.data.statsToJson
import com.solmerix.mapgame.viewmodel.StatsManager
import com.solmerix.mapgame.viewmodel.documentToStats
import com.solmerix.mapgame.viewmodel.practiceQuizzesCount
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Data rules: hint text and shapes, stats merge, streaks and averages, the shipped quizzes. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * This runs before every test.
     */
    @Before
    fun setUp() {
        FirebaseFirestore.getInstance().clearStandInData()
    }

    @Test
    fun everyHintTypeReadsAsItsSentence() {
        val a = "(It|The country)" // either wording is drawn at random
        val b = "(Its|The country's)"
        // Each row is a hint type, its values joined by commas, and a regex for the sentence;
        // literal parentheses are escaped, and "." matches any character.
        val cases = """
            POPULATION;larger,France;Its population is larger than France.
            AREA;smaller,Spain;It is smaller \(in total area\) than Spain.
            REGION;Western Europe;$a is in Western Europe.
            NAME_STARTS_WITH;F;$b name starts with "F".
            CAPITAL_NOT_LARGEST;true;The capital is not the largest city.
            LANDLOCKED;true;$a is landlocked.
            CONTINENT;Americas;$a is in the Americas.
            CONTINENT;Europe;$a is in Europe.
            FLAG_COLOR;red;$b flag has red red in it.
            FLAG_SYMBOL;star;$b flag has a star in it.
            FLAG_SYMBOL;stripes;$b flag has stripes in it.
            CAPITAL_STARTS_WITH;P;The capital's name starts with "P".
            CAPITAL;Paris;$b capital is Paris.
            OFFICIAL_LANGUAGE;French;One of its official languages is French.
            CURRENCY_SYMBOL;€;$b currency symbol is €.
            HEMISPHERE;North;$a is in the Northern hemisphere.
            ORGANIZATION;EMEA;$a is part of the EMEA region.
            ORGANIZATION;NATO;$a is a member of NATO.
            POSITIONED;north,Spain;$a is north of Spain.
            BORDERS;Spain;$a borders Spain.
        """.trimIndent().lines().map { it.split(";") }
        // Set equality, so adding a HintType without a row fails this test; a type may have
        // several rows.
        assertEquals(HintType.entries.map { it.name }.toSet(), cases.map { it[0] }.toSet())
        // Rows are split on ";", so a sentence that contains ";" would break this table.
        for ((type, values, sentence) in cases) {
            // For example, "larger,France" becomes the value list ["larger", "France"].
            val text = makeHintReadable(Hint(HintType.valueOf(type), values.split(","))).text
            // matches needs the whole text to fit the regex, so extra words fail.
            assertTrue("$type: $text", text.matches(Regex(sentence)))
        }
    }

    @Test
    fun hintsKeepTheirShapeInQuizStatsAndGameMaps() {
        // One hint has a single value and one has two, so both JSON forms are tested.
        val capital = Hint(HintType.CAPITAL, listOf("Paris"))
        val borders = Hint(HintType.BORDERS, listOf("Spain", "Italy"))

        // Quizzes: one-key objects, a single value as a plain string.
        val quizJson = """{"countryToGuess":"France","hints":[{"capital":"Paris"},{"borders":["Spain","Italy"]}]}"""
        // Whole-string equality, so key order and spacing are part of the rule.
        assertEquals(quizJson, quizToJson(Quiz("France", listOf(capital, borders))))
        assertEquals(listOf(capital, borders).map { h -> h.type to h.value }, jsonToQuiz(quizJson).hints.map { h -> h.type to h.value })

        // Stats JSON: each game's hints as {type, value}.
        val game = Game(5, 900, "05/09/2023", 2, 1000, listOf("France"), true, "France", listOf(capital, borders))
        val statsJson = statsToJson(Stats(mutableListOf(game), 1, 1, 1, 900, 900, 1, 100f, 2, 1000, 5))
        // Only a substring is checked, so the other stats fields may be written in any form.
        assertTrue(statsJson, """"hints":[{"type":"CAPITAL","value":["Paris"]},{"type":"BORDERS","value":["Spain","Italy"]}]""" in statsJson)
        assertEquals(listOf(HintType.CAPITAL to listOf("Paris"), HintType.BORDERS to listOf("Spain", "Italy")),
            jsonToStats(statsJson).games.single().hints.map { h -> h.type to h.value })

        // Game maps (score documents): one-key maps, read back from Firestore's Long numbers.
        val map = game.toMap()
        assertEquals(listOf(mapOf("capital" to "Paris"), mapOf("borders" to listOf("Spain", "Italy"))), map["hints"])
        // Only top-level Int values are converted; the hint maps inside hold no numbers.
        val fromServer = map.mapValues { (_, v) -> if (v is Int) v.toLong() else v }
        val back = Game.fromMap(fromServer)
        assertEquals(listOf(HintType.CAPITAL to listOf("Paris"), HintType.BORDERS to listOf("Spain", "Italy")), back.hints.map { h -> h.type to h.value })
        // Game number and score must still come back as Int after being read as Long.
        assertEquals(5 to 900, back.gameNumber to back.score)
    }

    @Test
    fun importedStatsMergeIntoTheLocalOnes() {
        val statsManager = StatsManager(context)
        // The local stats hold games 10 and 11, and game 11 is a loss.
        statsManager.saveStats(Stats(mutableListOf(
            Game(10, 5000, "10/09/2023", 3, 60_000, listOf("Peru"), true, "Peru"),
            Game(11, 100, "11/09/2023", 10, 90_000, listOf("Chad"), false, "Mali"),
        ), 0, 0, 2, 5100, 2550, 1, 50f, 6, 75_000, 11))
        // The number and didWin are untyped, so the rows below can supply values the import must
        // drop.
        fun game(number: Any?, didWin: Any?, vararg extra: Pair<String, Any>) = mapOf(
            "gameNumber" to number, "score" to 3000, "date" to "x", "hintsUsed" to 4, "time" to 30_000,
            "guesses" to listOf("Chile"), "didWin" to didWin, "countryToGuess" to "Chile", *extra
        )
        val doc = FirebaseFirestore.getInstance().collection("statsData").document("red-lake-12")
        // The stored gamesPlayed is 3 although only two games are valid. The hint and twist named
        // NOPE are not known entries.
        doc.set(mapOf("stats" to mapOf("gamesPlayed" to 3, "games" to listOf(
            game(11, 1, "hints" to listOf(mapOf("type" to "CAPITAL", "value" to listOf("Santiago")), mapOf("type" to "NOPE", "value" to listOf("x"))),
                "twists" to listOf("FLIP", "NOPE")),
            game(12, true),
            game(null, true),          // no game number: dropped
            game(13, "yes"),           // didWin neither boolean nor number: dropped
        ))))

        val imported = documentToStats(doc.get().result)
        // game(11, 1) is kept, so a number is accepted for didWin; the unknown hint and twist are
        // dropped without dropping the game.
        assertEquals(listOf(11, 12), imported.games.map { it.gameNumber })
        assertEquals(listOf(HintType.CAPITAL), imported.games[0].hints.map { it.type })
        assertEquals(setOf(Twist.FLIP), imported.games[0].twists)
        assertEquals(3, imported.gamesPlayed) // summary values are taken as stored

        statsManager.mergeAndSaveStats(imported)
        val merged = StatsManager(context).stats
        // The imported game 11 replaces the local one; dates follow the game numbers.
        assertEquals(listOf(10 to 5000, 11 to 3000, 12 to 3000), merged.games.map { it.gameNumber to it.score })
        assertEquals(listOf("10/09/2023", "11/09/2023", "12/09/2023"), merged.games.map { it.date })
        // Traced: games 10, 11 and 12 are all wins, so gamesWon is 3. Score is 5000 + 3000 + 3000
        // = 11000. The consecutive wins give a current streak of 3, and the last game is 12.
        assertEquals(listOf<Any>(3, 3, 11_000, 3, 12), listOf(merged.gamesPlayed, merged.gamesWon, merged.totalScore, merged.currentStreak, merged.lastGamePlayed))
    }

    @Test
    fun clearingQuizzesRemovesThoseOfEveryGameNumber() {
        val statsManager = StatsManager(context)
        val quiz = Quiz("France", listOf(Hint(HintType.CAPITAL, listOf("Paris"))))
        // A one-digit and a three-digit game number, both stored and then cleared.
        listOf(7, 250).forEach { statsManager.saveQuizToLocal(quiz, it) }
        statsManager.clearAllQuizzes()
        // After clearing, neither game number has a saved quiz left.
        assertEquals(listOf(null, null), listOf(7, 250).map { statsManager.loadQuizFromLocal(it) })
    }

    @Test
    fun streaksFollowConsecutiveGameNumbersAndAveragesTruncate() {
        fun game(number: Int, won: Boolean, score: Int = 100) = Game(number, score, "", 1, 1000, emptyList(), won, "Peru")
        val statsManager = StatsManager(context)

        // Wins on 3, 4 and 6: the gap restarts the streak.
        statsManager.saveStats(Stats(mutableListOf(game(3, true), game(4, true), game(6, true)), 9, 9, 3, 0, 0, 3, 0f, 0, 0, 6))
        // Games 3 and 4 make the longest streak of 2; game 6 stands alone, so the current streak
        // is 1.
        assertEquals(1 to 2, statsManager.stats.currentStreak to statsManager.stats.longestStreak)
        // A loss ends the current streak; a game played twice counts once, by its best score.
        statsManager.saveStats(Stats(mutableListOf(game(3, true), game(4, true), game(5, false, 50), game(5, true, 900), game(6, true), game(7, false)), 0, 0, 0, 0, 0, 0, 0f, 0, 0, 7))
        // The best score for game 5 is a win, so games 3 to 6 form a streak of 4; the loss on 7
        // makes the current streak 0.
        assertEquals(0 to 4, statsManager.stats.currentStreak to statsManager.stats.longestStreak)

        // The stats are cleared before the merge, so it starts from no games.
        statsManager.clearStats()
        val fresh = StatsManager(context)
        fresh.mergeAndSaveStats(Stats(mutableListOf(
            Game(1, 100, "", 1, 1_000, emptyList(), true, "Peru"),
            Game(2, 100, "", 2, 1_000, emptyList(), false, "Peru"),
            Game(3, 50, "", 2, 1_001, emptyList(), true, "Peru"),
        ), 0, 0, 0, 0, 0, 0, 0f, 0, 0, 0))
        val s = fresh.stats
        // Traced: total 100 + 100 + 50 = 250; 250 / 3 truncates to 83. Hints (1 + 2 + 2) / 3
        // truncates to 1. Time (1000 + 1000 + 1001) / 3 truncates to 1000 as a Long.
        assertEquals(listOf<Any>(250, 83, 1, 1000L), listOf(s.totalScore, s.averageScore, s.averageHintsUsed, s.averageTime))
        // Two wins in three games is 66.666…%, so the tolerance is 0.01.
        assertEquals(66.67f, s.winPercentage, 0.01f)
    }

    @Test
    fun everyPracticeQuizNamesAKnownCountryWithReadableHints() {
        // The map is keyed by country name, so the check below tests each answer against the keys.
        val countries: Map<String, CountryInfo> = Json.decodeFromString(asset("all_countries.json"))
        val quizzes = Json.decodeFromString(ListSerializer(Quiz.serializer()), asset("practice_quizzes.json"))
        // The asset must hold exactly practiceQuizzesCount quizzes.
        assertEquals(practiceQuizzesCount, quizzes.size)
        for (quiz in quizzes) {
            assertTrue(quiz.countryToGuess, quiz.countryToGuess in countries)
            assertTrue(quiz.countryToGuess, quiz.hints.isNotEmpty())
            // The sentence is thrown away; the call only has to finish without an exception for
            // every hint.
            quiz.hints.forEach { makeHintReadable(it) }
        }
    }

    /**
     * Reads a whole asset file as text and closes the reader afterwards.
     */
    private fun asset(name: String) = context.assets.open(name).bufferedReader().use { it.readText() }
}
