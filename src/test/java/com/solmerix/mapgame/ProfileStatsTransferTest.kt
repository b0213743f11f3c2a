/*
 * Drives MainActivity through Compose UI tests under Robolectric, with native graphics so that
 * screens really draw and the export QR code can be decoded from pixels. Each test seeds local
 * stats or Firestore documents through the app's own managers, launches the activity, clicks
 * through the screens and then checks both the UI and the stored data. The transfer tests export
 * on one install, wipe the shared preferences to stand for a new install while Firestore keeps its
 * data, and import again, either by typing the code or through a view link. Private helpers wait
 * for text, read the stats boxes, decode the QR code, read shared intents and advance the Compose
 * clock when animations keep it from idling.
 */
package com.solmerix.mapgame

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.PracticeStats
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.data.RankedStats
import com.solmerix.mapgame.data.Stats
import com.solmerix.mapgame.utils.getTimeStringFromDistance
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.NetworkManager
import com.solmerix.mapgame.viewmodel.OfflineRankedGamesManager
import com.solmerix.mapgame.viewmodel.PracticeStatsManager
import com.solmerix.mapgame.viewmodel.RankedStatsManager
import com.solmerix.mapgame.viewmodel.StatsManager
import com.solmerix.mapgame.viewmodel.TransferStatsManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** Profile and nickname, stats, stats transfer (code and link), as a player reaches them from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileStatsTransferTest {
    /**
     * The rule starts no activity: each test launches MainActivity itself through ActivityScenario
     * and queries whichever activity is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val firestore = FirebaseFirestore.getInstance()

    /** Today's game number as the app counts it (game 1 on firstDay). */
    private val today = (java.time.LocalDate.now().toEpochDay() - firstDay.toEpochDay() + 1).toInt()

    @Before
    fun setUp() {
        startStandIns()
    }

    @Test
    fun profileShowsNicknameAndChangesItOnce() {
        // The user document as the app makes it on the first ranked upload.
        val lb = LeaderboardViewModel(context, firestore, NetworkManager(context), OfflineRankedGamesManager(context), HapticsManager(context))
        // The upload needs the app to see a network; the next line reports success as true.
        online(context)
        assertTrue(runBlocking { lb.uploadFirstTimeScore(RankedSession(finalScore = 1000)) })
        val user = lb.currentUser.value
        // A second user already holds this nickname, so the first rename attempt below must be
        // refused.
        firestore.collection("users").document("other").set(mapOf("nickname" to "Taken Name"))

        // use closes the scenario at the end of the block, so every test leaves no activity
        // running.
        launch().use {
            compose.onNodeWithText("LEADERBOARD").performClick()
            compose.onNodeWithContentDescription("Profile").performClick()
            compose.onNodeWithText(user.nickname).assertExists()
            // The profile shows the creation month in the default locale, uppercased, for example
            // "MAY 2024".
            compose.onNodeWithText(SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(user.dateCreated).uppercase()).assertExists()

            compose.onNodeWithText("CHANGE").performClick()
            val field = compose.onNode(hasSetTextAction())
            field.performTextReplacement("Taken Name")
            compose.onNodeWithText("SAVE").performClick()
            waitForText("Failed to update nickname")
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText(user.nickname).assertExists()

            // "no!" breaks the rule in two ways: it has only three characters, and it contains
            // "!".
            field.performTextReplacement("no!")
            compose.onNodeWithText("4-20 characters: letters, numbers, spaces, hyphens, underscores only").assertExists()
            compose.onNodeWithText("SAVE").performClick() // disabled: nothing is sent
            // The disabled SAVE opened no error dialog.
            assertEquals(0, compose.onAllNodesWithText("Error").fetchSemanticsNodes().size)

            field.performTextReplacement("Atlas Walker")
            compose.onNodeWithText("SAVE").performClick()
            waitForText("Nickname Updated!")
            compose.onNodeWithText("DONE").performClick()
            // A second change has to wait 24 hours.
            waitForText("CHANGE AVAILABLE IN")
            compose.onNodeWithText("24h").assertExists()
            compose.onNodeWithText("Atlas Walker").assertExists()
            assertEquals(0, compose.onAllNodesWithText("CHANGE").fetchSemanticsNodes().size)
            // The new nickname must also have reached the user's Firestore document, which is read
            // without waiting on the task.
            assertEquals("Atlas Walker", firestore.collection("users").document(user.userId!!).get().result.getString("nickname"))
        }
    }

    @Test
    fun statsScreensShowPlayedGames() {
        // A won game today and a lost one on another day of this month.
        val lost = if (java.time.LocalDate.now().dayOfMonth > 1) today - 1 else today + 1
        // The Stats counters are zero, yet the screen below is expected to show totals worked out
        // from these two games.
        StatsManager(context).mergeAndSaveStats(stats(
            Game(today, 9000, "", 3, 65_000, listOf("Chile", "France"), true, "France"),
            Game(lost, 2000, "", 9, 125_000, listOf("China", "Korea"), false, "Japan")
        ))
        PracticeStatsManager(context).saveStats(PracticeStats(mutableListOf(), 2, 3, 4, 30_000, 7_500, 3, 75f, 4, 30_000, true))
        RankedStatsManager(context).saveStats(RankedStats(
            MutableList(3) { Game(0, 8000 + it * 1000, "05/03/2024", 2, 40_000, listOf("Peru"), true, "Peru") },
            1, 27_000, 27_000, 3, 100f, 2, 40_000
        ))

        launch().use { scenario ->
            compose.onNodeWithText("STATS").performClick()
            // From the games: 1 won of 2 is 50.00%; 9,000 + 2,000 = 11,000 total and 5,500
            // average; hints (3 + 9) / 2 = 6; time (65,000 + 125,000) / 2 = 95,000. Streak is 1
            // when today's win follows the loss and 0 when the loss comes after it.
            assertEquals(boxes("2", "50.00%", if (lost < today) "1" else "0", "1", "11,000", "5,500", "6", getTimeStringFromDistance(95_000)), statBoxes())
            compose.onNodeWithText("Max Streak").performClick()
            waitForText("The longest streak you've had.")
            compose.onNodeWithText("SHARE").performClick()
            val text = sharedText()
            // The text is passed as the assertion message, so a failure prints what was shared.
            assertTrue(text, "Games played: 2" in text && "Games won: 1" in text && "Total score: 11,000" in text)

            compose.onNodeWithText("GAME HISTORY").performClick()
            compose.onNodeWithContentDescription("Wrong guess").assertExists()
            compose.onNodeWithContentDescription("Correct guess").performClick()
            waitForText("You won!")
            compose.onNodeWithText("Game #$today").assertExists()
            // The second tab lists the games as table cells; the first opened a single game's
            // result.
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[1].performClick()
            waitForText("Japan")
            for (cell in listOf("$today", "$lost", "France", "✅", "❌", "9,000", "2,000")) compose.onNodeWithText(cell).assertExists()

            // Back leaves the history for the stats screen, where the practice and ranked tabs
            // are.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("PRACTICE").performClick()
            waitForText("75.00%")
            // These values come straight from the saved PracticeStats, with no game list behind
            // them.
            assertEquals(boxes("4", "75.00%", "2", "3", "30,000", "7,500", "4", getTimeStringFromDistance(30_000)), statBoxes())
            compose.onNodeWithText("SHARE").performScrollTo().performClick()
            val practiceText = sharedText()
            assertTrue(practiceText, "#MapGame Practice stats" in practiceText && "Games played: 4" in practiceText)

            compose.onNodeWithText("RANKED").performClick()
            waitForText("100.00%")
            // Three ranked games scored 8,000, 9,000 and 10,000, which add up to 27,000.
            assertEquals("27,000", statBoxes()["Total Score"])
            compose.onNodeWithText("GAME HISTORY").performScrollTo().performClick()
            waitForText("3/3 🏆")
            // The stored date 05/03/2024 is shown with a two-digit year.
            compose.onNodeWithText("05/03/24").assertExists()
            compose.onNodeWithText("9,000").assertExists()
        }
    }

    @Test
    fun statsExportedHereAreImportedByCodeOnAFreshInstall() {
        StatsManager(context).mergeAndSaveStats(stats(
            Game(today - 3, 7000, "", 4, 50_000, listOf("Chad"), true, "Chad"),
            Game(today - 2, 1000, "", 10, 90_000, listOf("Niger"), false, "Mali")
        ))
        var code = ""
        launch().use {
            compose.onNodeWithText("STATS").performClick()
            compose.onNodeWithText("EXPORT").performClick()
            waitForText("Scan this QR code with your other device:")
            code = codeShown()
            // The QR code holds the app's link with the same code as its stats parameter, so
            // scanning and typing lead to the same import.
            assertEquals("https://links.example/app?stats=$code", qrText())
            val stored = firestore.collection("statsData").document(code).get().result
            // The upload stores the whole list: both seeded games are inside the document's stats
            // map.
            assertEquals(2, ((stored.get("stats") as Map<*, *>)["games"] as List<*>).size)

            // Within the cooldown a second export shows the same code and stores nothing new.
            pressBack()
            compose.onNodeWithText("EXPORT").performClick()
            waitForText("Scan this QR code with your other device:")
            assertEquals(code, codeShown())
            // Still exactly one document: the repeat export reused the first code and created no
            // new one.
            assertEquals(1, firestore.collection("statsData").get().result.documents.size)
        }

        freshInstall()
        // The new install already has its own game today, which the import must keep.
        StatsManager(context).mergeAndSaveStats(stats(Game(today, 9000, "", 2, 30_000, listOf("Peru"), true, "Peru")))
        launch().use {
            compose.onNodeWithText("STATS").performClick()
            // This code has the right form, but no export stored it, so the lookup fails.
            importCode("blue-river-00")
            waitForText("👎 Stats data import failed!")
            // A failed import leaves the local games as they were.
            assertEquals(listOf(today), StatsManager(context).stats.games.map { g -> g.gameNumber })

            pressBack()
            importCode(code)
            waitForImported()
            // The merge keeps today's local game and puts the imported games before it, in
            // game-number order.
            assertEquals(listOf(today - 3, today - 2, today), StatsManager(context).stats.games.map { g -> g.gameNumber })
        }
    }

    @Test
    fun statsLinkOpensTheImport() {
        StatsManager(context).mergeAndSaveStats(stats(Game(today - 1, 6000, "", 5, 40_000, listOf("Oman"), true, "Oman")))
        // Exports directly, without the UI; a null code fails the test here.
        val code = runBlocking { TransferStatsManager(context, StatsManager(context), firestore).exportStatsToFirestore() }!!
        freshInstall()

        // setPackage limits resolution to this app, so the check below shows that its own manifest
        // routes the link to MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/app?stats=$code")).setPackage(context.packageName)
        val target = context.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(MainActivity::class.java.name, target)
        // setClassName makes the intent explicit for the launch; opening the app this way goes
        // straight to the import confirmation.
        ActivityScenario.launch<MainActivity>(link.setClassName(context, target)).use {
            waitForText("Stats data found!")
            compose.onNode(hasText("IMPORT") and hasAnyAncestor(isDialog())).performClick()
            waitForImported()
            assertEquals(listOf(today - 1), StatsManager(context).stats.games.map { g -> g.gameNumber })
        }
    }

    /** Starts the app from the launcher and waits for the menu (closing the update notes a new install may show). */
    private fun launch(): ActivityScenario<MainActivity> {
        // The launcher intent starts the app the way a player would, through its main entry.
        val scenario = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        compose.waitForMenu()
        // Only a new install shows the update notes, so the button is clicked only if it is there.
        if (compose.onAllNodesWithText("Got it!").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Got it!").performClick()
        return scenario
    }

    /**
     * Only the game list matters to these tests; every other Stats field is zero.
     */
    private fun stats(vararg games: Game) = Stats(games.toMutableList(), 0, 0, 0, 0, 0, 0, 0f, 0, 0L, 0)

    private fun waitForText(text: String) {
        // Idling the main looper first runs work already posted to it, such as task callbacks,
        // before polling the UI for up to 10 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil(text, 10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The success sheet comes a second after the import, with confetti that never lets Compose idle: move the clock by hand. */
    private fun waitForImported() {
        // Automatic advance is left off afterwards; the tests that call this make only data checks
        // after it.
        compose.mainClock.autoAdvance = false
        val end = System.currentTimeMillis() + 10_000
        while (compose.onAllNodesWithText("🎉 Stats data imported!").fetchSemanticsNodes().isEmpty()) {
            // The limit is wall-clock time, because the Compose clock is moved by hand.
            check(System.currentTimeMillis() < end) { "no import success sheet" }
            compose.mainClock.advanceTimeBy(100)
            // The short real sleep gives background work time to finish between 100 ms steps of
            // the Compose clock.
            Thread.sleep(10)
        }
    }

    /** Back as the user presses it: it closes the sheet on top. */
    private fun pressBack() {
        // Espresso's back goes through the activity like a real key press; waitForIdle lets the
        // sheet finish closing.
        Espresso.pressBack()
        compose.waitForIdle()
    }

    /**
     * Labels are paired with values in the order the screen lists them; zip drops any label that
     * has no value.
     */
    private fun boxes(vararg values: String) = listOf("Games Played", "Found %", "Streak", "Max Streak", "Total Score",
        "Average Score", "Average Hints Used", "Average Time").zip(values).toMap()

    /** Label to value of the stats boxes shown (each box holds its value above its label). */
    private fun statBoxes(): Map<String, String> =
        compose.onAllNodes(SemanticsMatcher("a stats box") { it.children.size == 2 && textOf(it.children[1]) in statExplanations })
            .fetchSemanticsNodes().associate { textOf(it.children[1]) to textOf(it.children[0]) }

    /**
     * Only the first text entry counts; a node with no text gives an empty string, so it never
     * matches a label.
     */
    private fun textOf(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text.orEmpty()

    /**
     * A code looks like two lowercase words and two digits joined by hyphens; single() fails if
     * zero or several such texts are shown.
     */
    private fun codeShown(): String = compose.onAllNodes(SemanticsMatcher("a stats code") { textOf(it).matches(Regex("[a-z]+-[a-z]+-\\d{2}")) })
        .fetchSemanticsNodes().single().let(::textOf)

    /** The text of the ACTION_SEND intent the last share chooser was started with. */
    private fun sharedText(): String {
        // Taking the next started activity removes it from the queue, so each share is read once;
        // the share is a chooser that wraps the ACTION_SEND intent.
        val send = shadowOf(context as Application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /** Reads the QR code as drawn in the export sheet. */
    private fun qrText(): String {
        val node = compose.onNodeWithContentDescription("QR Code").fetchSemanticsNode()
        // The whole window view is drawn into a bitmap because the node itself cannot be captured;
        // native graphics mode makes the pixels real.
        val view = (node.root as ViewRootForTest).view
        val sheet = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val b = node.boundsInRoot
        // The crop uses the node's bounds in the root, which share the view's coordinates.
        val qr = Bitmap.createBitmap(sheet, b.left.toInt(), b.top.toInt(), b.width.toInt(), b.height.toInt())
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))
        // ZXing reads the luminance of each pixel, binarizes it and decodes the code; TRY_HARDER
        // spends more effort on a rendered image.
        return QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }

    private fun importCode(code: String) {
        // The first IMPORT on the stats screen opens the code entry.
        compose.onNodeWithText("IMPORT").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        // Once the entry is open there are two IMPORT texts; the last one in the tree is the
        // entry's submit button.
        compose.onAllNodesWithText("IMPORT").onLast().performClick()
        waitForText("Stats data found!")
        // After the lookup, the confirmation dialog has its own IMPORT; restricting the match to a
        // dialog picks that one.
        compose.onNode(hasText("IMPORT") and hasAnyAncestor(isDialog())).performClick()
    }

    /** A new install: the app's preferences are gone, the server's data stays. */
    private fun freshInstall() {
        // Writes made with apply() may still be waiting; flushing them first stops one from
        // arriving after the clear and bringing old data back.
        ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.app.QueuedWork"), "waitToFinish") // pending apply()s
        // Every preferences file is cleared and committed synchronously; the Firestore documents
        // are left as they are.
        File(context.applicationInfo.dataDir, "shared_prefs").listFiles().orEmpty().forEach {
            context.getSharedPreferences(it.nameWithoutExtension, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }
}
