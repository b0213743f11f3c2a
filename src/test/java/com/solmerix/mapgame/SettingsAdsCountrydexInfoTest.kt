/*
 * Drives MainActivity under Robolectric as a user would, through settings switches, the daily
 * reminder worker, the Remove Ads sheet, the Countrydex lists and the info screens. setUp resets
 * the app's outside services and paid entitlements before each test. Tests then relaunch the
 * activity and read new SettingsManager, HapticsManager and StatsManager instances to check what
 * persisted. The helpers tap, press and toggle find nodes by their text and wait until exactly the
 * expected matches exist before clicking, so each call must match the screen the previous step
 * left. The first test installs a WorkManager delegate, and tearDown removes it.
 */
package com.solmerix.mapgame

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.VibratorManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.revenuecat.purchases.StandInStore
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.utils.getDisplayCountryName
import com.solmerix.mapgame.viewmodel.DailyNotificationWorker
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.viewmodel.SettingsManager
import com.solmerix.mapgame.viewmodel.StatsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executor

/** Settings, the daily reminder, Remove Ads, the Countrydex and the info screens, as a user reaches them from the menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class SettingsAdsCountrydexInfoTest {
    /**
     * The rule launches nothing itself: launch() starts the activity through ActivityScenario, and
     * the rule then queries whichever Compose hierarchy is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The application context that every test and helper shares for system services, the package
     * manager and the managers it builds.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // startStandIns clears Firestore data and paid entitlements and sets the functionsURL
        // property, so each test begins as a new player with nothing bought.
        startStandIns()
    }

    /**
     * Without this reset, WorkManager.getInstance would keep returning the test instance built in
     * the first test for later tests in the same process.
     */
    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    @Test
    fun settingsSwitchesAreSavedAndChangeTheGameAfterARestart() {
        // Robolectric runs no manifest providers (androidx.startup), so WorkManager is started here, on this thread.
        val direct = Executor { it.run() }
        // Both executors run work inline on the calling thread, so an enqueue or cancel from the
        // switch has finished before dailyWork() reads the states.
        WorkManagerImpl.setDelegate(TestWorkManagerImpl(app, Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build(), WorkManagerTaskExecutor(direct)))
        var scenario = launch()
        // The shadow records the length of the last vibration, which lets the test compare a PLAY
        // press before and after haptics are disabled.
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        press("PLAY")
        assertTrue("PLAY vibrates while vibration is on", vibrator.milliseconds > 0)
        back(scenario)
        // Clears what the shadow has recorded, so the zero check after the restart only sees
        // presses made with vibration disabled.
        ShadowVibrator.reset()
        tap("SETTINGS")
        // SDK 35 asks for the notification permission before the reminder is scheduled.
        toggle("DAILY REMINDERS: ")
        // The permission is granted in the shadow before the result is delivered, so any
        // permission check made while the result is handled agrees with it.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // Lets the recomposition and scheduling caused by the permission result settle before the
        // saved setting and the work state are read.
        compose.waitForIdle()
        assertTrue(SettingsManager(app).notificationsEnabled)
        // A single ENQUEUED entry under the unique name shows that exactly one reminder job was
        // scheduled.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), dailyWork())
        toggle("DAILY REMINDERS: ")
        assertFalse(SettingsManager(app).notificationsEnabled)
        // Turning the switch off keeps the unique work's record but marks it CANCELLED, so the
        // list still holds one entry.
        assertEquals(listOf(WorkInfo.State.CANCELLED), dailyWork())
        // Without the permission the request comes again; declined, the switch goes back off.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        toggle("DAILY REMINDERS: ")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitForIdle()
        assertFalse(SettingsManager(app).notificationsEnabled)
        // Reads the switch's toggle state from semantics, which shows that the UI also went back
        // off after the denial.
        assertEquals(ToggleableState.Off, switchOf("DAILY REMINDERS: ").config[SemanticsProperties.ToggleableState])

        // These three switches change stored settings that the relaunched activity must honour in
        // the checks below.
        toggle("DISABLE VIBRATION: ")
        toggle("THROW CONFETTI ON WIN: ")
        toggle("DISPLAY TIMER: ")
        // Nothing to restore while unpaid: no sheet; once paid the restore sheet confirms it.
        tap("RESTORE PURCHASES")
        compose.waitForIdle()
        // No drag handle means no bottom sheet opened, because there was nothing to restore.
        assertEquals(0, count(hasContentDescription("Drag handle")))
        // From here on the store reports the "no_ads" entitlement as owned, so the restore
        // succeeds.
        StandInStore.paidEntitlements.add("no_ads")
        tap("RESTORE PURCHASES")
        waitFor(hasText("Your purchase is now restored."))
        toggle("ENABLE COUNTRY PICKER: ")
        // Waits for the picker's text to appear, which confirms the switch took effect before the
        // activity closes.
        waitFor(hasText("COUNTRY PICKER"))
        scenario.close()

        // A fresh launch must rebuild the screens from the saved settings alone.
        scenario = launch()
        // New manager instances read the saved values rather than any state held by the closed
        // activity.
        assertTrue(HapticsManager(app).shouldDisableHaptics)
        assertFalse(SettingsManager(app).shouldThrowConfetti)
        press("PLAY")
        // With haptics disabled, pressing PLAY records 0 ms and leaves the vibrator idle.
        assertEquals(0L, vibrator.milliseconds)
        assertFalse(vibrator.isVibrating)
        press("PRACTICE")
        // The enabled picker puts this prompt in the practice game, and the DISPLAY TIMER switch
        // toggled earlier removes the timer icon.
        waitFor(hasText("Select a country..."))
        assertEquals(0, count(hasContentDescription("Timer icon")))
        scenario.close()
    }

    @Test
    fun dailyReminderIsPostedOnlyWhenTodaysGameIsUnplayedAndAllowed() {
        // The shadow NotificationManager collects every notification posted, which lets the test
        // count the reminders.
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        // Without the notification permission the worker still reports success but posts nothing.
        assertEquals(ListenableWorker.Result.success(), runDailyWorker())
        assertEquals(0, notifications.allNotifications.size)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runDailyWorker()
        // single() fails on zero or several notifications, so this also checks that exactly one
        // reminder was posted.
        val reminder = notifications.allNotifications.single()
        assertEquals("Today's map is ready. Keep your streak alive!", reminder.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // Tapping the reminder opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component!!.className)
        // Cancelling all notifications empties the shadow's list, so the final count starts from
        // zero.
        manager.cancelAll()

        // Today's game played (recorded as the game records it): no reminder.
        val stats = StatsManager(app)
        // Today's date in dd/MM/yyyy, the format this Game record is stored with, so the worker
        // can match it to today.
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        stats.stats.games.add(Game(1, 80000, today, 3, 30000L, listOf("France"), true, "France"))
        // Saving through StatsManager puts the game where the worker reads stats from.
        stats.saveStats(stats.stats)
        runDailyWorker()
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun removeAdsFailsUnpaidAndOncePaidAdsStayOffAfterARestart() {
        var scenario = launch()
        tap("REMOVE ADS")
        waitFor(hasText("No ads for \$2.99"))
        // Two non-clickable "REMOVE ADS" labels exist, the menu's and the sheet's, and press
        // clicks the lower one, which is the sheet's buy button.
        press("REMOVE ADS", among = 2)
        waitFor(hasText("Your purchase did not go through."))
        // After a failed purchase both labels remain and the owned message is absent.
        assertEquals(2, count(hasText("REMOVE ADS")))
        assertEquals(0, count(hasText("You already own this.")))
        Espresso.pressBack()
        // The back press closes the sheet, and the wait lasts until its drag handle has gone.
        compose.waitUntil(5_000) { count(hasContentDescription("Drag handle")) == 0 }

        StandInStore.paidEntitlements.add("no_ads")
        // With the entitlement owned, the same press now succeeds, and the sheet switches to the
        // owned message.
        press("REMOVE ADS", among = 2)
        waitFor(hasText("Your purchase went through."))
        waitFor(hasText("You already own this."))
        scenario.close()

        scenario = launch()
        tap("REMOVE ADS")
        waitFor(hasText("You already own this."))
        // After the restart the sheet shows the owned message and no buy button, which leaves only
        // the menu's label.
        assertEquals(1, count(hasText("REMOVE ADS")))
        scenario.close()
    }

    @Test
    fun countrydexListsShowTheirKeysAndOpenFilteredCountriesOnTheMap() {
        // Loads the country data from the app's assets: each top-level key names a country, and
        // its object holds fields such as continents, currency and capital.
        val data = JSONObject(app.assets.open("all_countries.json").bufferedReader().use { it.readText() })
        val names = data.keys().asSequence().toList()
        // Flattens one field across all countries; an array gives each element and any other value
        // gives its string. For example, ["Africa","Asia"] and "Europe" become three entries.
        fun values(field: String): List<String> = names.flatMap { name ->
            when (val v = data.getJSONObject(name).get(field)) {
                is JSONArray -> List(v.length()) { v.getString(it) }
                else -> listOf(v.toString())
            }
        }
        // The sorted keys of the countries whose boolean field is true.
        fun where(field: String) = names.filter { data.getJSONObject(it).getBoolean(field) }.sorted()

        val scenario = launch()
        tap("COUNTRYDEX")
        tap("All Countries")
        // The alphabetically first key's display name, in capitals, must be shown as a clickable
        // row.
        waitFor(hasText(getDisplayCountryName(names.sorted().first()).uppercase()) and hasClickAction())
        back(scenario)
        for ((list, field) in listOf(
            "Hemispheres" to "hemispheres", "Continents" to "continents", "Regions" to "region",
            "Flag Colors" to "flag_colors", "Flag Symbols" to "flag_symbols", "Currencies" to "currency",
            "Languages" to "languages", "Organizations" to "organizations"
        )) {
            tap(list)
            // Each list must show its smallest key value. Only the currency match uses a
            // substring, which allows its row text to hold more than the value.
            waitFor(hasText(values(field).min().uppercase(), substring = field == "currency") and hasClickAction())
            back(scenario)
        }
        tap("Misc")
        tap("Landlocked Countries")
        waitFor(hasText(getDisplayCountryName(where("landlocked").first()).uppercase()) and hasClickAction())
        back(scenario)
        tap("Capital Not Largest")
        waitFor(hasText(getDisplayCountryName(where("capital_not_largest").first()).uppercase()) and hasClickAction())
        back(scenario)
        tap("Capital Starts With")
        // This list is keyed by the capitals' first letters, so its smallest initial must be
        // shown.
        waitFor(hasText(names.map { data.getJSONObject(it).getString("capital").take(1) }.min()) and hasClickAction())
        back(scenario)
        // The first back press leaves Misc and the second leaves the Countrydex.
        back(scenario)

        // A key opens its countries, green on the map; a country opens its info.
        val continent = values("continents").min()
        // Matching the quoted value within the array's JSON text keeps "Asia" from matching a key
        // such as "Eurasia".
        val country = names.filter { data.getJSONObject(it).getJSONArray("continents").toString().contains("\"$continent\"") }.min()
        tap("Continents")
        tap(continent)
        waitFor(hasText(getDisplayCountryName(country).uppercase()) and hasClickAction())
        compose.waitForIdle()
        // Only pixels that exactly equal MGGreen are counted, so at least one map pixel must be
        // drawn in that colour.
        assertTrue("no country highlighted", greenPixels(scenario) > 0)
        tap(getDisplayCountryName(country))
        // The country's info shows its official name.
        waitFor(hasText(data.getJSONObject(country).getString("name_official")))
        press("OK")
        compose.waitUntil(5_000) { count(hasText(data.getJSONObject(country).getString("name_official"))) == 0 }
        scenario.close()
    }

    @Test
    fun infoScreensAndFirstTimeSheets() {
        // A new build: the update notes show once, until "Got it!".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 7
        var scenario = launch()
        waitFor(hasText("A few fixes"))
        press("GOT IT!")
        compose.waitUntil(5_000) { count(hasText("A few fixes")) == 0 }

        tap("TUTORIAL")
        waitFor(hasText("How to play"))
        // Plain body text takes the theme's onBackground (#F1F1F1): its lightest pixel is that colour.
        val line = compose.onNodeWithText("- Every day you get a new country to guess.").fetchSemanticsNode().boundsInRoot
        // Draws the window on demand, because Robolectric only draws when asked.
        val picture = scenario.picture()
        val pixels = (line.left.toInt() until line.right.toInt()).flatMap { x -> (line.top.toInt() until line.bottom.toInt()).map { picture.getPixel(x, it) } }
        // maxBy on the low byte picks the pixel with the most blue. For grey text the brightest
        // pixel is #F1F1F1, whose low byte is 0xF1.
        assertEquals(Color(0xFFF1F1F1).toArgb(), pixels.maxBy { it and 0xFF })
        back(scenario)
        tap("ABOUT")
        tap("CONTACT")
        scenario.onActivity {
            // nextStartedActivity returns the intent CONTACT started, which must be a VIEW intent
            // for the feedback link.
            val link = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals("https://games.example?tab=feedback", link.dataString)
        }
        tap("What's New")
        waitFor(hasText("3.4.0 - 28 July 2026"))
        back(scenario)
        back(scenario)

        // The first game opens with the onboarding, and not the text-guess announcement.
        press("PLAY")
        press("PRACTICE")
        // The onboarding opens first, and the text-guess announcement must not show at the same
        // time.
        waitFor(hasText("HOW TO PLAY"))
        assertEquals(0, count(hasText("A new way to guess countries!")))
        press("NEXT")
        waitFor(hasText("POINTS AND STATS"))
        press("NEXT")
        press("LET'S GO!")
        // The onboarding has three steps, and LET'S GO! closes it back to the game.
        compose.waitUntil(5_000) { count(hasText("GAME MODES")) == 0 }
        scenario.close()

        // The second launch shows neither the update notes nor the onboarding. The announcement
        // appears once, and CLOSE saves hasSeenTextGuessMethod.
        scenario = launch()
        compose.waitForIdle()
        assertEquals(0, count(hasText("A few fixes")))
        press("PLAY")
        press("PRACTICE")
        press("CLOSE")
        compose.waitUntil(5_000) { count(hasText("A new way to guess countries!")) == 0 }
        assertEquals(0, count(hasText("HOW TO PLAY")))
        assertTrue(SettingsManager(app).hasSeenTextGuessMethod)
        scenario.close()
    }

    private fun launch(): ActivityScenario<MainActivity> {
        // Launches through the package's launch intent, so the manifest's launcher entry is used.
        // waitForMenu then blocks for up to 30 s until PLAY is shown.
        val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        compose.waitForMenu()
        return scenario
    }

    /**
     * Fetching the nodes does not assert, so a count of zero is a valid answer for waits and
     * checks.
     */
    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().size

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { count(matcher) > 0 }

    /** Clicks the one outlined button with this label (shown in capitals), once the screen before has gone. */
    private fun tap(text: String) {
        // Labels are matched in capitals, and the click waits for exactly one match, which also
        // means any identical button on the screen being left has gone.
        val button = hasText(text.uppercase()) and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(button).fetchSemanticsNodes().size == 1 }
        // performScrollTo throws when the node has no scrollable parent, and that case is ignored.
        runCatching { compose.onNode(button).performScrollTo() }
        compose.onNode(button).performClick()
        compose.waitForIdle()
    }

    /** Presses a GameButton (a tap on its label; it has no click semantics): the lowest of `among` nodes with this text. */
    private fun press(text: String, among: Int = 1) {
        // A GameButton label has no click action itself. The wait also requires that no clickable
        // node with this text is on screen.
        val label = hasText(text) and !hasClickAction()
        compose.waitUntil(10_000) { count(label) == among && count(hasText(text) and hasClickAction()) == 0 }
        // Takes the node with the largest top, which is the lowest on screen. For example, with
        // two "REMOVE ADS" labels it takes the one inside the sheet.
        val lowest = compose.onAllNodes(label).fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index
        runCatching { compose.onAllNodes(label)[lowest].performScrollTo() }
        compose.onAllNodes(label)[lowest].performClick()
        compose.waitForIdle()
    }

    /** Clicks the switch on the row of this label. */
    private fun toggle(label: String) {
        // The matcher compares the semantics id that switchOf finds at match time.
        compose.onNode(SemanticsMatcher("switch of $label") { it.id == switchOf(label).id }).performClick()
        compose.waitForIdle()
    }

    /** The switch on the row of this label. */
    private fun switchOf(label: String): SemanticsNode {
        val row = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        // Takes the first toggleable node whose vertical centre falls within the label's bounds.
        // onNodeWithText fails unless exactly one node carries the label.
        return compose.onAllNodes(isToggleable()).fetchSemanticsNodes().first { it.boundsInRoot.center.y in row.top..row.bottom }
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        // Back is sent through the activity's dispatcher on its own thread, the same path a system
        // back press takes.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Reads the states under the unique name "daily_notification", which must equal the name the
     * app enqueues its reminder with.
     */
    private fun dailyWork(): List<WorkInfo.State> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_notification").get().map { it.state }

    /** Runs the daily worker as WorkManager builds it (by class name through a WorkerFactory). */
    private fun runDailyWorker(): ListenableWorker.Result {
        val direct = Executor { it.run() }
        // Runs inline with no input data. The progress and foreground updaters throw, so the test
        // fails if the worker calls either one.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            Dispatchers.Unconfined, WorkManagerTaskExecutor(direct), NoFactory,
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") }
        )
        // NoFactory returns null, so the default fallback builds the worker from its class name by
        // reflection.
        val worker = NoFactory.createWorkerWithDefaultFallback(app, DailyNotificationWorker::class.java.name, params)
        return runBlocking { (worker as DailyNotificationWorker).doWork() }
    }

    /**
     * Declines every class, which forces the fallback path in runDailyWorker.
     */
    private object NoFactory : WorkerFactory() {
        override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? = null
    }

    private fun greenPixels(scenario: ActivityScenario<MainActivity>): Int {
        val picture = scenario.picture()
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        // Counts exact matches only, so blended edge pixels never count.
        return pixels.count { it == MGGreen.toArgb() }
    }
}
