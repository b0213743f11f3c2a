/*
 * Creates the app's managers once in onCreate and hands them to the composition: static
 * composition locals carry some, and parameters carry the rest into MapGameNavHost. Three
 * Compose-state fields link the activity to the UI. The load callbacks set gameViewModel and
 * dataLoaded, and a spinner shows until both are set. Stats links from the launch intent or a
 * later intent are parked in statsCodeToImport; the nav host consumes the code and opens the stats
 * route with it. One NavHost under an AppBar holds every screen, and the bar's title comes from
 * the current route. The countrydex lists are added through countrydexRoutes, which turns a chosen
 * key into a filtered-list route.
 */
package com.solmerix.mapgame

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.window.core.layout.WindowSizeClass
import com.google.firebase.firestore.FirebaseFirestore
import com.jakewharton.threetenabp.AndroidThreeTen
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.solmerix.mapgame.ui.screens.AboutScreen
import com.solmerix.mapgame.ui.screens.DebugScreen
import com.solmerix.mapgame.ui.screens.FinalRankedResultsScreen
import com.solmerix.mapgame.ui.screens.GameHistoryScreen
import com.solmerix.mapgame.ui.screens.GameScreen
import com.solmerix.mapgame.ui.screens.IapScreen
import com.solmerix.mapgame.ui.screens.LeaderboardScreen
import com.solmerix.mapgame.ui.screens.MenuScreen
import com.solmerix.mapgame.ui.screens.PlayScreen
import com.solmerix.mapgame.ui.screens.ProfileScreen
import com.solmerix.mapgame.ui.screens.RankedGameHistoryScreen
import com.solmerix.mapgame.ui.screens.RankedScrollScreen
import com.solmerix.mapgame.ui.screens.SettingsScreen
import com.solmerix.mapgame.ui.screens.StatsScreenWithTabs
import com.solmerix.mapgame.ui.screens.TutorialScreen
import com.solmerix.mapgame.ui.screens.WhatsNewScreen
import com.solmerix.mapgame.ui.screens.countrydex.CapitalStartsWithListScreen
import com.solmerix.mapgame.ui.screens.countrydex.ContinentsListScreen
import com.solmerix.mapgame.ui.screens.countrydex.CountryDexScreen
import com.solmerix.mapgame.ui.screens.countrydex.CountryListScreen
import com.solmerix.mapgame.ui.screens.countrydex.CurrencyListScreen
import com.solmerix.mapgame.ui.screens.countrydex.FilteredCountryListScreen
import com.solmerix.mapgame.ui.screens.countrydex.FlagColorsListScreen
import com.solmerix.mapgame.ui.screens.countrydex.FlagSymbolsListScreen
import com.solmerix.mapgame.ui.screens.countrydex.HemisphereListScreen
import com.solmerix.mapgame.ui.screens.countrydex.LanguageListScreen
import com.solmerix.mapgame.ui.screens.countrydex.MiscListScreen
import com.solmerix.mapgame.ui.screens.countrydex.OrganizationsListScreen
import com.solmerix.mapgame.ui.screens.countrydex.RegionsListScreen
import com.solmerix.mapgame.ui.theme.MapGameTheme
import com.solmerix.mapgame.ui.widgets.AppBar
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel
import com.solmerix.mapgame.viewmodel.LocalNotifsManager
import com.solmerix.mapgame.viewmodel.LocalSettingsManager
import com.solmerix.mapgame.viewmodel.NetworkManager
import com.solmerix.mapgame.viewmodel.NotifsManager
import com.solmerix.mapgame.viewmodel.OfflineRankedGamesManager
import com.solmerix.mapgame.viewmodel.PracticeGamesManager
import com.solmerix.mapgame.viewmodel.PracticeStatsManager
import com.solmerix.mapgame.viewmodel.RankedStatsManager
import com.solmerix.mapgame.viewmodel.SettingsManager
import com.solmerix.mapgame.viewmodel.StatsManager
import com.solmerix.mapgame.viewmodel.TransferStatsManager
import com.solmerix.mapgame.viewmodel.WargamesPathsManager
import kotlinx.coroutines.launch

/**
 * The app's start: creates the managers and view models, loads the game data and shows the
 * screens of screenNameMap in one NavHost under the AppBar.
 */
class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so that the load callback's assignment recomposes setContent and swaps
     * the spinner for the nav host.
     */
    private var gameViewModel by mutableStateOf<GameViewModel?>(null)
    /**
     * Kept apart from gameViewModel; the content waits for both, so a view model handed over
     * before loading finishes still shows the spinner.
     */
    private var dataLoaded by mutableStateOf(false)
    /**
     * A stats code waiting to be imported, or null when there is none; onCreate and onNewIntent
     * set it, and MapGameNavHost clears it once it has navigated.
     */
    private var statsCodeToImport by mutableStateOf<String?>(null)
    /**
     * Created on first access, which here happens only when the ranked_scroll route composes.
     */
    private val wargamesPathsManager by lazy { WargamesPathsManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The GameViewModel needs ThreeTen (WargamesPathsManager initialises it too, but only the
        // ranked scroll needs its paths).
        AndroidThreeTen.init(this)
        // Each manager is built once per onCreate. The same instances go to loadMapGameData, the
        // composition locals and the nav host, so every screen works on shared objects.
        val settingsManager = SettingsManager(this)
        val hapticsManager = HapticsManager(this)
        val statsManager = StatsManager(this)
        val practiceStatsManager = PracticeStatsManager(this)
        val rankedStatsManager = RankedStatsManager(this)
        val practiceGamesManager = PracticeGamesManager(this)
        val offlineRankedGamesManager = OfflineRankedGamesManager(this)
        val networkManager = NetworkManager(this)
        val notifsManager = NotifsManager(this)
        val firestore = FirebaseFirestore.getInstance()
        // TransferStatsManager and LeaderboardViewModel receive the same Firestore instance
        // obtained just above.
        val transferStatsManager = TransferStatsManager(this, statsManager, firestore)
        // Configured in onCreate before setContent, so purchases are set up before any screen,
        // IapScreen included, can compose.
        Purchases.configure(PurchasesConfiguration.Builder(this, revenueCatKey).build())
        val leaderboardViewModel = LeaderboardViewModel(
            this, firestore, networkManager, offlineRankedGamesManager, hapticsManager
        )
        // Read before setContent, so the nav host's first composition already sees a code carried
        // by the launching intent.
        statsCodeToImport = statsCodeOf(intent)

        setContent {
            val configuration = LocalConfiguration.current
            // Recomputed from the configuration's dp size on recomposition, so a rotation that
            // swaps width and height yields a new class for LocalWindowSizeClass.
            val windowSizeClass = WindowSizeClass.compute(
                configuration.screenWidthDp.toFloat(), configuration.screenHeightDp.toFloat()
            )
            // Keyed on Unit, so the load runs once while this content stays composed. The two
            // callbacks write the activity's state fields, which switch the screen below.
            LaunchedEffect(Unit) {
                loadMapGameData(
                    this@MainActivity, statsManager, practiceStatsManager, rankedStatsManager,
                    settingsManager, networkManager, practiceGamesManager, hapticsManager,
                    leaderboardViewModel, { gameViewModel = it }, { dataLoaded = it }
                )
            }
            // These locals let any screen read the leaderboard view model, size class, settings
            // and notifications without parameters. Reading LocalWindowSizeClass outside this
            // block hits its error default.
            CompositionLocalProvider(
                LocalLeaderboardViewModel provides leaderboardViewModel,
                LocalWindowSizeClass provides windowSizeClass,
                LocalSettingsManager provides settingsManager,
                LocalNotifsManager provides notifsManager
            ) {
                MapGameTheme {
                    // A surface of the theme's background hands its onBackground on to content
                    // that sets no colour of its own.
                    Surface(Modifier.fillMaxSize(), color = backgroundColor, contentColor = MaterialTheme.colorScheme.onBackground) {
                        // Copied into a local because a delegated property cannot be smart-cast;
                        // the copy is non-null in the else branch.
                        val viewModel = gameViewModel
                        // The spinner stays until both the data flag and the view model are set;
                        // the test tag lets UI tests find it.
                        if (!dataLoaded || viewModel == null) {
                            Box(Modifier.fillMaxSize(), Alignment.Center) {
                                CircularProgressIndicator(Modifier.testTag("loading"))
                            }
                        } else {
                            MapGameNavHost(
                                viewModel, settingsManager, hapticsManager, statsManager,
                                practiceStatsManager, rankedStatsManager, transferStatsManager,
                                notifsManager
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a new intent that carries a stats code overwrites the pending one, so a plain intent
     * never clears a code that is still waiting.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        statsCodeOf(intent)?.let { statsCodeToImport = it }
    }

    /** The code of a stats link (TransferStatsManager.generateStatsUniversalLink), if this is one. */
    private fun statsCodeOf(intent: Intent?): String? =
        intent?.data?.takeIf { it.host == "links.example" }?.getQueryParameter("stats")

    /**
     * Composes the AppBar above the NavHost and keeps the bar's title, back button and actions in
     * step with the current back-stack entry.
     */
    @Composable
    private fun MapGameNavHost(
        viewModel: GameViewModel,
        settingsManager: SettingsManager,
        hapticsManager: HapticsManager,
        statsManager: StatsManager,
        practiceStatsManager: PracticeStatsManager,
        rankedStatsManager: RankedStatsManager,
        transferStatsManager: TransferStatsManager,
        notifsManager: NotifsManager
    ) {
        val navController = rememberNavController()
        val scope = rememberCoroutineScope()
        // Read as state, so every navigation recomposes the AppBar with the new entry.
        val entry = navController.currentBackStackEntryAsState().value
        // Before the first entry exists the route counts as "menu". For arguments the route is the
        // pattern, as in "stats?import={import}", not the filled-in value.
        val route = entry?.destination?.route ?: "menu"
        // Sets the mode and then navigates, in order, in one launched coroutine, so the game route
        // composes only after setGameMode has returned.
        val play: (GameMode, String) -> Unit = { mode, target ->
            scope.launch {
                viewModel.setGameMode(mode)
                navController.navigate(target)
            }
        }
        // Keyed on the pending code. Clearing it restarts the effect with null, which does
        // nothing, so each code navigates once. Uri.encode keeps characters like "&" or a space
        // (sent as "%20") from breaking the query.
        LaunchedEffect(statsCodeToImport) {
            statsCodeToImport?.let { code ->
                statsCodeToImport = null
                navController.navigate("stats?import=${Uri.encode(code)}")
            }
        }

        Column(Modifier.fillMaxSize()) {
            // The title is looked up by the route without its query, so "stats?import={import}"
            // becomes "stats". Routes missing from screenNameMap fall back to their "key"
            // argument, which is the chosen key on the countrydex filtered route, then to an empty
            // string.
            AppBar(
                titleText = screenNameMap[route.substringBefore("?")] ?: entry?.arguments?.getString("key") ?: "",
                showBackButton = route != "menu",
                onNavigateUp = { navController.popBackStack() },
                actions = {
                    if (route == "leaderboard") {
                        // The profile action appears only while the leaderboard route is shown.
                        IconButton(onClick = { navController.navigate("profile") }) {
                            Icon(Icons.Filled.Person, contentDescription = "Profile", tint = Color.White)
                        }
                    }
                }
            )
            // weight(1f) gives the NavHost all the height left below the AppBar.
            NavHost(navController, startDestination = "menu", modifier = Modifier.weight(1f)) {
                composable("menu") {
                    MenuScreen(
                        onNavigateToPlay = { navController.navigate("play") },
                        onNavigateToLeaderboard = { navController.navigate("leaderboard") },
                        onNavigateToSettings = { navController.navigate("settings") },
                        onNavigateToStats = { navController.navigate("stats") },
                        onNavigateToTutorial = { navController.navigate("tutorial") },
                        onNavigateToAbout = { navController.navigate("about") },
                        onNavigateToIap = { navController.navigate("iap") },
                        onNavigateToCountrydex = { navController.navigate("countrydex") },
                        viewModel = viewModel,
                        settingsManagerRef = settingsManager
                    )
                }
                // Each choice sets its GameMode through play before opening the route of the same
                // name.
                composable("play") {
                    PlayScreen(
                        onToday = { play(GameMode.TODAY, "today") },
                        onPractice = { play(GameMode.PRACTICE, "practice") },
                        onRanked = { play(GameMode.RANKED, "ranked") }
                    )
                }
                // The three routes compose the same GameScreen with the same view model; only the
                // mode that play set beforehand differs.
                for (mode in listOf("today", "practice", "ranked")) {
                    composable(mode) {
                        GameScreen(
                            viewModel = viewModel,
                            onNavigateToStats = { navController.navigate("stats") },
                            onNavigateToFinalRankedResults = { navController.navigate("final_ranked_results") },
                            onGoBack = { navController.popBackStack() },
                            settingsManagerRef = settingsManager
                        )
                    }
                }
                // onPlayAgain resets the ranked state first and then pops one entry, both in one
                // coroutine, so the screen it returns to sees the reset.
                composable("final_ranked_results") {
                    FinalRankedResultsScreen(
                        viewModel = viewModel,
                        onNavigateToRankedScroll = { navController.navigate("ranked_scroll") },
                        onNavigateToLeaderboard = { navController.navigate("leaderboard") },
                        onPlayAgain = { scope.launch { viewModel.resetRanked(); navController.popBackStack() } }
                    )
                }
                // This is the first access to the lazy wargamesPathsManager, so it is built here.
                composable("ranked_scroll") {
                    RankedScrollScreen(viewModel, wargamesPathsManager, hapticsManager)
                }
                // The import argument is nullable and optional, so a plain navigate("stats")
                // matches this route too. It arrives as null there, and orEmpty turns that into an
                // empty idToImport.
                composable(
                    "stats?import={import}",
                    arguments = listOf(navArgument("import") { type = NavType.StringType; nullable = true })
                ) { entry ->
                    StatsScreenWithTabs(
                        statsManager, practiceStatsManager, rankedStatsManager, transferStatsManager,
                        onStatsBack = { navController.navigate("game_history") },
                        onRankedBack = { navController.navigate("ranked_game_history") },
                        idToImport = entry.arguments?.getString("import").orEmpty()
                    )
                }
                // Reached from the stats screen's onStatsBack.
                composable("game_history") { GameHistoryScreen(statsManager) }
                composable("ranked_game_history") { RankedGameHistoryScreen(rankedStatsManager, viewModel) }
                composable("leaderboard") {
                    LeaderboardScreen(viewModel)
                }
                composable("profile") { ProfileScreen() }
                composable("settings") { SettingsScreen(settingsManager, hapticsManager, notifsManager) }
                composable("iap") { IapScreen(settingsManager) }
                composable("tutorial") { TutorialScreen() }
                composable("about") { AboutScreen(onNavigateToWhatsNew = { navController.navigate("whats_new") }) }
                composable("whats_new") { WhatsNewScreen() }
                composable("debug") { DebugScreen(settingsManager, statsManager, notifsManager) }
                // The countrydex routes join the same graph, so the AppBar and back handling above
                // apply to them.
                countrydexRoutes(navController, viewModel)
            }
        }
    }
}

/** The countrydex lists; a key of a list opens the filtered list of its countries. */
private fun androidx.navigation.NavGraphBuilder.countrydexRoutes(
    navController: NavHostController,
    viewModel: GameViewModel
) {
    // Each value is a lambda, so the view model's map is read only when a filtered route composes,
    // not when the graph is built.
    val lists: Map<String, () -> Map<String, List<String>>> = mapOf(
        "hemispheres" to { viewModel.hemispheresToCountries },
        "continents" to { viewModel.continentsToCountries },
        "regions" to { viewModel.regionsToCountries },
        "flagcolors" to { viewModel.flagColorsToCountries },
        "flagsymbols" to { viewModel.flagSymbolsToCountries },
        "currencies" to { viewModel.currenciesToCountries },
        "languages" to { viewModel.languagesToCountries },
        "organizations" to { viewModel.organizationsToCountries },
        "capital_starts_with" to { viewModel.capitalStartsWithToCountries },
    )
    // Curried so each list screen gets a callback with its list name fixed. For example,
    // open("continents")("South America") navigates to
    // "countrydex/filtered/continents/South%20America".
    val open: (String) -> (String) -> Unit = { list ->
        { key -> navController.navigate("countrydex/filtered/$list/${Uri.encode(key)}") }
    }
    // CountryDexScreen gets the controller itself and so navigates on its own.
    composable("countrydex") { CountryDexScreen(navController) }
    composable("countrydex/countries") { CountryListScreen(viewModel) }
    composable("countrydex/hemispheres") { HemisphereListScreen(viewModel, open("hemispheres")) }
    composable("countrydex/continents") { ContinentsListScreen(viewModel, open("continents")) }
    composable("countrydex/regions") { RegionsListScreen(viewModel, open("regions")) }
    composable("countrydex/flagcolors") { FlagColorsListScreen(viewModel, open("flagcolors")) }
    composable("countrydex/flagsymbols") { FlagSymbolsListScreen(viewModel, open("flagsymbols")) }
    composable("countrydex/currencies") { CurrencyListScreen(viewModel, open("currencies")) }
    composable("countrydex/languages") { LanguageListScreen(viewModel, open("languages")) }
    composable("countrydex/organizations") { OrganizationsListScreen(viewModel, open("organizations")) }
    composable("countrydex/capital_starts_with") {
        CapitalStartsWithListScreen(viewModel, open("capital_starts_with"))
    }
    // The capital-starts-with entry reuses the same route as the list registered above.
    composable("countrydex/misc") {
        MiscListScreen(
            onNavigateToLandlockedList = { navController.navigate("countrydex/landlocked") },
            onNavigateToCapitalNotLargestList = { navController.navigate("countrydex/capital_not_largest") },
            onNavigateToCapitalStartsWithList = { navController.navigate("countrydex/capital_starts_with") }
        )
    }
    // The landlocked list is computed from the view model each time this route composes.
    composable("countrydex/landlocked") { FilteredCountryListScreen(viewModel, viewModel.getLandlockedCountries()) }
    composable("countrydex/capital_not_largest") {
        FilteredCountryListScreen(viewModel, viewModel.getCapitalNotLargestCountries())
    }
    // Rebuilds the list chosen through open. An unknown list name or key yields an empty list
    // through orEmpty instead of failing. The key arrives decoded, so it matches the map's own
    // key.
    composable("countrydex/filtered/{list}/{key}") { entry ->
        val list = entry.arguments?.getString("list").orEmpty()
        val key = entry.arguments?.getString("key").orEmpty()
        FilteredCountryListScreen(viewModel, lists[list]?.invoke()?.get(key).orEmpty())
    }
}
