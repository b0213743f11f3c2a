/*
 * Reads the country table, practice quizzes and SVG country data from the app's assets. It builds
 * a GameViewModel from them and the passed-in managers, then hands it to the caller through
 * callbacks. Country data decodes into a map keyed by string, and the quizzes into a list of Quiz.
 * The ad-free check through RevenueCat runs in its own callback. That callback may fire after the
 * view model is already built, so it can only change settingsManager afterwards.
 */
package com.solmerix.mapgame

import android.content.Context

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import com.solmerix.mapgame.data.CountryInfo
import com.solmerix.mapgame.data.Quiz
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.HapticsManager
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.NetworkManager
import com.solmerix.mapgame.viewmodel.PracticeGamesManager
import com.solmerix.mapgame.viewmodel.PracticeStatsManager
import com.solmerix.mapgame.viewmodel.RankedStatsManager
import com.solmerix.mapgame.viewmodel.SettingsManager
import com.solmerix.mapgame.viewmodel.StatsManager

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Функция загружает данные игры и создает GameViewModel.
 */
suspend fun loadMapGameData(
    context: Context,
    statsManager: StatsManager,
    practiceStatsManager: PracticeStatsManager,
    rankedStatsManager: RankedStatsManager,
    settingsManager: SettingsManager,
    networkManager: NetworkManager,
    practiceGamesManager: PracticeGamesManager,
    hapticsManager: HapticsManager,
    leaderboardViewModel: LeaderboardViewModel,
    setViewModel: (GameViewModel) -> Unit,
    setDataLoaded: (Boolean) -> Unit
) {
    val assetManager = context.assets
    // A missing asset or malformed JSON throws out of this function before either callback runs;
    // use closes the reader once the text is read.
    val inputStream = assetManager.open("all_countries.json")
    val jsonString = inputStream.bufferedReader().use { it.readText() }
    val countryList = Json.decodeFromString<Map<String, CountryInfo>>(jsonString)

    val practiceStream = assetManager.open("practice_quizzes.json")
    val practiceJson = practiceStream.bufferedReader().use { it.readText() }
    val practiceQuizzes: List<Quiz> = Json.decodeFromString(ListSerializer(Quiz.serializer()), practiceJson)

    val svgCountries = readSvgFile(context)

    val purchases = Purchases.sharedInstance
    purchases.getCustomerInfoWith { customerInfo: CustomerInfo ->
        val entitlement = customerInfo.entitlements.active["no_ads"]
        // Only turns ads off; without the entitlement the existing setting is left unchanged.
        if (entitlement != null) {
            settingsManager.shouldShowAds = false
        }
    }

    val logic = GameViewModel(
        countryList,
        statsManager,
        practiceStatsManager,
        rankedStatsManager,
        practiceQuizzes,
        svgCountries,
        settingsManager,
        networkManager,
        practiceGamesManager,
        hapticsManager,
        leaderboardViewModel
    )

    // The model is set before the loaded flag, so anything reacting to true already has it.
    setViewModel(logic)
    setDataLoaded(true)
}
