/*
 * Keeps the player's profile, ranked score uploads and the classic and twisted leaderboards, and
 * exposes them to Compose as StateFlows. The profile is stored as Gson JSON in SharedPreferences
 * and mirrored to a Firestore users document. Scores go to per-day Firestore collections.
 * Leaderboards are read back with top-N queries plus count aggregates into _leaderboardStorage,
 * and derived flows pick the current mode out of it. Ranked sessions and twist-stat changes made
 * offline are queued and replayed by the network callback registered in init. Nickname changes go
 * through an HTTP endpoint and carry a local 24-hour lock.
 */
package com.solmerix.mapgame.viewmodel

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.AggregateQuery
import com.google.firebase.firestore.AggregateSource
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.gson.Gson
import com.solmerix.mapgame.GameMode
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.LeaderboardScore
import com.solmerix.mapgame.data.LegacyUserProfile
import com.solmerix.mapgame.data.ProfanityFilter
import com.solmerix.mapgame.data.RankData
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.data.TwistStats
import com.solmerix.mapgame.data.TwistUpdate
import com.solmerix.mapgame.data.UserProfile
import com.solmerix.mapgame.functionsURL
import com.solmerix.mapgame.utils.getToday
import com.solmerix.mapgame.utils.getYesterday
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.Date
import kotlin.jvm.internal.Ref

private const val userFileName = "com.solmerix.mapgame.user"

/**
 * Ten minutes in milliseconds (10 × 60 × 1000 = 600000); fetchLeaderboard skips a type and period
 * pair fetched less than this long ago.
 */
private const val updateInterval = 10 * 60 * 1000L
/**
 * Same key that updateRateLimitStatus reads and recordNicknameChange writes as a literal.
 */
private const val LAST_NICKNAME_CHANGE_KEY = "lastNicknameChangeTimestamp"
/**
 * Reading this local in a composition with no provider throws through error(), so screens need a
 * provider that supplies a live view model.
 */
val LocalLeaderboardViewModel: ProvidableCompositionLocal<LeaderboardViewModel> = compositionLocalOf<LeaderboardViewModel> {
    error("LeaderboardViewModel not provided")
}

/**
 * context gives SharedPreferences and the three local stores; networkManager is both asked for
 * connectivity and given the reconnect callback, and is unregistered in onCleared.
 */
class LeaderboardViewModel(
    private val context: Context,
    private val firestore: FirebaseFirestore,
    private val networkManager: NetworkManager,
    private val offlineRankedGamesManager: OfflineRankedGamesManager,
    private val hapticsManager: HapticsManager
) : ViewModel() {

    /**
     * Dialog, error and upload flags; every change goes through update with copy, so each call
     * touches only the fields it names.
     */
    private val _lbState = MutableStateFlow(LbUiState())
    val lbState: StateFlow<LbUiState> = _lbState.asStateFlow()

    /**
     * Fetched leaderboards as mode → period → LeaderboardData. Every write replaces the maps
     * instead of mutating them, which lets the StateFlow emit and the derived score flows
     * recompute.
     */
    private val _leaderboardStorage = MutableStateFlow<Map<LeaderboardType, Map<LeaderboardPeriod, LeaderboardData>>>(
        mapOf(
            LeaderboardType.CLASSIC to mapOf(
                LeaderboardPeriod.TODAY to LeaderboardData(),
                LeaderboardPeriod.YESTERDAY to LeaderboardData(),
                LeaderboardPeriod.ALL_TIME to LeaderboardData()
            ),
            LeaderboardType.TWISTED to mapOf(
                LeaderboardPeriod.TODAY to LeaderboardData(),
                LeaderboardPeriod.YESTERDAY to LeaderboardData(),
                LeaderboardPeriod.ALL_TIME to LeaderboardData()
            )
        )
    )
    /**
     * Selects which half of _leaderboardStorage the derived flows and getCurrentType read; only
     * setLeaderboardTypeToTwisted sets it.
     */
    private val _isTwistedMode = MutableStateFlow(false)
    val isTwistedMode: StateFlow<Boolean> = _isTwistedMode.asStateFlow()

    /**
     * Recomputed whenever storage or mode changes; Eagerly starts collecting at construction, so
     * the value is current even with no collector, and a missing entry yields an empty list.
     */
    val todayScores: StateFlow<List<LeaderboardScore>> = combine(
        _leaderboardStorage, 
        _isTwistedMode
    ) { storage, twisted ->
        val type = if (twisted) LeaderboardType.TWISTED else LeaderboardType.CLASSIC
        storage[type]?.get(LeaderboardPeriod.TODAY)?.scores ?: emptyList()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Same selection for YESTERDAY and, below, ALL_TIME; each list may end with the player's own
     * out-of-range entry appended by fetchLeaderboard.
     */
    val yesterdayScores: StateFlow<List<LeaderboardScore>> = combine(
        _leaderboardStorage, 
        _isTwistedMode
    ) { storage, twisted ->
        val type = if (twisted) LeaderboardType.TWISTED else LeaderboardType.CLASSIC
        storage[type]?.get(LeaderboardPeriod.YESTERDAY)?.scores ?: emptyList()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val allTimeScores: StateFlow<List<LeaderboardScore>> = combine(
        _leaderboardStorage, 
        _isTwistedMode
    ) { storage, twisted ->
        val type = if (twisted) LeaderboardType.TWISTED else LeaderboardType.CLASSIC
        storage[type]?.get(LeaderboardPeriod.ALL_TIME)?.scores ?: emptyList()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Set to true by switchToPeriod and setLeaderboardTypeToTwisted, and reset in
     * fetchLeaderboard's finally.
     */
    private val _loadingState = MutableStateFlow(false)
    /**
     * The initial value reports loading with no ranks and zero totals until the first combined
     * emission replaces it.
     */
    val lbRankState: StateFlow<LbRankState> = combine(
        _leaderboardStorage, 
        _isTwistedMode,
        _loadingState
    ) { storage, twisted, isLoading ->
        lbRankState(storage, twisted, isLoading)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, LbRankState(null, null, null, 0,0,0, true))

    /**
     * Period the screen shows; it is refetched after a mode switch and after
     * refreshAllLeaderboards, and init sets it to TODAY.
     */
    var activePeriod: LeaderboardPeriod? = null

    private fun getCurrentType(): LeaderboardType {
        return if (_isTwistedMode?.value == true) LeaderboardType.TWISTED else LeaderboardType.CLASSIC
    }

    /**
     * Keeps replays from overlapping when the network callback fires again while an upload loop is
     * suspended on Firestore.
     */
    private var isUploadingOfflineSessions = false
    /**
     * Replays queued ranked sessions one at a time. With no userId yet it takes the first-time
     * path, which creates the user, so later sessions take the normal path. A session is removed
     * only after its upload returns true. The first false or exception stops the loop and leaves
     * that session and all after it queued for the next reconnect.
     */
    internal suspend fun uploadCachedSessions() {
        if (offlineRankedGamesManager.offlineRankedSessions.isEmpty()) return
        if (isUploadingOfflineSessions) return

        isUploadingOfflineSessions = true
        try {
            // Iterates a reversed copy of the queue, so removeOfflineRankedSession inside the loop
            // does not disturb this iteration.
            val sessions = offlineRankedGamesManager.offlineRankedSessions.reversed()

            val iterator = sessions.iterator()
            while (iterator.hasNext()) {
                val session = iterator.next()
                try {
                    val uploaded = if (_currentUser.value.userId == null) {
                        uploadFirstTimeScore(session)
                    } else {
                        checkFinalScoreForUser(session)
                    }
                    if (!uploaded) break
                    offlineRankedGamesManager.removeOfflineRankedSession(session)
                    _lbState.update { it.copy(hasUploadedOfflineSessions = true) }
                } catch (e: Exception) {
                    Log.e("LeaderboardViewModel", "Failed to upload offline session: $session. Error: ${e.message}")
                    break
                }
            }
        } finally {
            // Reset in finally so an exception cannot leave the guard stuck and block every later
            // replay.
            isUploadingOfflineSessions = false
        }
    }

    /**
     * Time in ms of the last successful fetch per mode and period. An absent entry reads as 0, so
     * the next fetch always goes to the network; uploadScore and refreshAllLeaderboards remove
     * entries to force a refetch.
     */
    private val lastUpdate = mutableMapOf<LeaderboardType, MutableMap<LeaderboardPeriod, Long>>(
        LeaderboardType.CLASSIC to mutableMapOf(),
        LeaderboardType.TWISTED to mutableMapOf()
    )

    /**
     * Last RankData built or loaded, for one mode only; its leaderboardType string, "classic" or
     * "twisted", is compared before reuse.
     */
    private var memoryCache: RankData? = null

    /**
     * Starts as UserProfile.default() and is replaced in init by loadUserProfile; userId stays
     * null until the first score upload creates the Firestore user.
     */
    private val _currentUser = MutableStateFlow(UserProfile.default())
    val currentUser: StateFlow<UserProfile> = _currentUser.asStateFlow()

    /**
     * Raised by checkUnlocks when at least one twist newly unlocks, with the set itself in
     * _newUnlockedTwists; lowered by dismissNewTwistUnlocks or by the next checkUnlocks.
     */
    private val _hasUnlockedNewTwists = MutableStateFlow(false)
    val hasUnlockedNewTwists: StateFlow<Boolean> = _hasUnlockedNewTwists.asStateFlow()

    private val _newUnlockedTwists = MutableStateFlow<Set<Twist>>(emptySet())
    val newUnlockedTwists: StateFlow<Set<Twist>> = _newUnlockedTwists.asStateFlow()

    /**
     * Raised when rankedGamesPlayed reaches exactly 2; _showTwistsAvailable is raised when it
     * reaches exactly 3.
     */
    private val _showTwistNudge = MutableStateFlow(false)
    val showTwistNudge: StateFlow<Boolean> = _showTwistNudge.asStateFlow()

    private val _showTwistsAvailable = MutableStateFlow(false)
    val showTwistsAvailable: StateFlow<Boolean> = _showTwistsAvailable.asStateFlow()

    /**
     * In-memory copy of the persisted offline twist queue; each change rewrites the whole list to
     * offlineTwistUpdatesStorage so the two stay equal.
     */
    private val offlineTwistUpdates = mutableListOf<TwistUpdate>()

    /**
     * Per-mode device stores: the score that checkFinalScoreForUser compares new sessions against,
     * and the last RankData for fetchRankAndTotalCountsOnly.
     */
    private val todayScoreStorage = TodayScoreStorage(context)
    private val rankedDataStorage = RankedDataStorage(context)
    private val offlineTwistUpdatesStorage = OfflineTwistUpdatesStorage(context)

    /**
     * Order matters: the rate-limit state and stored profile load before the first fetch is
     * launched, so that fetch already sees the saved userId and can place the player's rank.
     */
    init {
        updateRateLimitStatus()
        loadUserProfile()
        LeaderboardType.entries.forEach { type ->
            lastUpdate[type] = mutableMapOf()
        }

        viewModelScope.launch { fetchLeaderboard(LeaderboardPeriod.TODAY) }
        activePeriod = LeaderboardPeriod.TODAY

        // Restores twist updates queued in an earlier run so the reconnect callback can send them.
        offlineTwistUpdates.addAll(offlineTwistUpdatesStorage.getOfflineTwistUpdates())

        // On each reconnect, queued sessions go first and twist updates second; the twist upload
        // needs a userId, which the first queued session may create.
        networkManager.setOnNetworkAvailable {
            viewModelScope.launch {
                uploadCachedSessions()
                uploadOfflineTwistUpdates()
            }
        }
    }

    /**
     * Drops the reconnect callback so it cannot launch work into this cleared scope.
     */
    override fun onCleared() {
        super.onCleared()
        networkManager.unregister()
    }

    fun getUnlockedTwists(): Set<Twist> { return _currentUser.value.unlockedTwists }
    /**
     * JvmName keeps this property's getter from clashing on the JVM with getUnlockedTwists()
     * above, which has the same signature.
     */
    @get:JvmName("unlockedTwistsSet")
    val unlockedTwists: Set<Twist> get() = getUnlockedTwists()

    /**
     * Current-format JSON is used as is. JSON that Gson parses with null twist fields, or cannot
     * parse, goes to the legacy migration. When no profile is stored, the default in-memory
     * profile is saved in its place.
     */
    private fun loadUserProfile() {
        val sharedPref = context.getSharedPreferences("com.solmerix.mapgame.user", Context.MODE_PRIVATE)
        val json = sharedPref.getString("userProfile", null)

        if (json != null) {
            try {
                // Gson fills fields reflectively and leaves absent ones null even where Kotlin
                // declares them non-null, hence the explicit null checks.
                val profile = Gson().fromJson(json, UserProfile::class.java)

                if (profile.twistStats != null && profile.unlockedTwists != null) {
                    _currentUser.value = profile
                } else {
                    // Throwing here sends older JSON into the same legacy branch as a parse
                    // failure.
                    throw IllegalStateException("Missing required twist fields")
                }
            } catch (e: Exception) {
                try {
                    val legacyProfile = Gson().fromJson(json, LegacyUserProfile::class.java)
                    // Migrated players start with rankedGamesPlayed = 3, the count at which
                    // updateTwistStatsForRankedGames turns on hasTwistsAvailable, and the profile
                    // below also sets that flag directly.
                    val defaultTwistStats = TwistStats(
                        dailyGamesWon = 0,
                        rankedGamesPlayed = 3,
                        rankedGamesOver90k = 0,
                        rankedGamesOver95k = 0,
                        lowHintWins = 0
                    )

                    _currentUser.value = UserProfile(
                        userId = legacyProfile.userId,
                        nickname = legacyProfile.nickname,
                        dateCreated = legacyProfile.dateCreated,
                        backupCode = legacyProfile.backupCode,
                        isDefaultNickname = false,
                        twistStats = defaultTwistStats,
                        unlockedTwists = emptySet(),
                        hasTwistsAvailable = true
                    )

                    // Firestore is patched only for players who had already uploaded, since only
                    // they have a users document id.
                    if (_currentUser.value.userId != null) {
                        viewModelScope.launch { updateFirestoreForMigratedUser() }
                    } else {
                        Log.d("UserProfile", "Migrated user has no ID, skipping Firestore update")
                    }

                    // Saved at once so the next launch reads the new format and skips migration.
                    saveUserProfile()
                } catch (e: Exception) {
                    // If neither format parses, the default profile in memory is written over the
                    // stored JSON.
                    saveUserProfile()
                }
            }
        } else { saveUserProfile() }
    }

    /**
     * Adds only the dateCreated and twist fields the user's document lacks, leaving existing
     * server values as they are. A missing document is created in full with a server-side
     * lastPlayed. Failures are only printed and not retried.
     */
    private suspend fun updateFirestoreForMigratedUser() {
        val userId = _currentUser.value.userId ?: return
        try {
            val userDocRef = firestore.collection("users").document(userId)
            val snapshot = userDocRef.get().await()
            if (snapshot.exists()) {
                val updateData = mutableMapOf<String, Any>()

                val existingFields = snapshot.data ?: emptyMap()
                if (!existingFields.containsKey("dateCreated")) {
                    updateData["dateCreated"] = _currentUser.value.dateCreated
                }
                if (!existingFields.containsKey("twistStats")) {
                    updateData["twistStats"] = _currentUser.value.twistStats.toMap()
                }
                if (!existingFields.containsKey("unlockedTwists")) {
                    updateData["unlockedTwists"] = Twist.toStringList(_currentUser.value.unlockedTwists)
                }
                if (!existingFields.containsKey("hasTwistsAvailable")) {
                    updateData["hasTwistsAvailable"] = _currentUser.value.hasTwistsAvailable
                }

                // Skips the write when the document already has every field.
                if (updateData.isNotEmpty()) {
                    userDocRef.update(updateData).await()
                }
            } else {
                val newDocData = mapOf(
                    "nickname" to _currentUser.value.nickname,
                    "dateCreated" to _currentUser.value.dateCreated,
                    "backupCode" to _currentUser.value.backupCode,
                    "twistStats" to _currentUser.value.twistStats.toMap(),
                    "unlockedTwists" to Twist.toStringList(_currentUser.value.unlockedTwists),
                    "hasTwistsAvailable" to _currentUser.value.hasTwistsAvailable,
                    "lastPlayed" to FieldValue.serverTimestamp()
                )
                userDocRef.set(newDocData).await()
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Serializes the whole profile with Gson and writes it asynchronously with apply(); callers
     * invoke this after each change that must survive a restart.
     */
    private fun saveUserProfile() {
        val sharedPref = context.getSharedPreferences("com.solmerix.mapgame.user", Context.MODE_PRIVATE)
        val json = Gson().toJson(_currentUser.value)
        sharedPref.edit().putString("userProfile", json).apply()
    }

    /**
     * Resets to a fresh default profile with no userId and clears both per-mode local caches. The
     * nickname-change timestamp and the offline queues live elsewhere and are not touched.
     */
    fun deleteUserProfile() {
        val sharedPref = context.getSharedPreferences("com.solmerix.mapgame.user", Context.MODE_PRIVATE)
        sharedPref.edit().remove("userProfile").apply()
        _currentUser.value = UserProfile.default()
        rankedDataStorage.clearRankedData()
        todayScoreStorage.clearTodayScores()
    }

    /**
     * Same steps as deleteUserProfile.
     */
    private fun deleteUserProfileData() {
        val sharedPref = context.getSharedPreferences("com.solmerix.mapgame.user", Context.MODE_PRIVATE)
        sharedPref.edit().remove("userProfile").apply()
        _currentUser.value = UserProfile.default()
        rankedDataStorage.clearRankedData()
        todayScoreStorage.clearTodayScores()
    }

    /**
     * Writes the raw stored profile JSON to logcat.
     */
    private fun logUserProfile() {
        val sharedPref = context.getSharedPreferences("com.solmerix.mapgame.user", Context.MODE_PRIVATE)
        val profileData = sharedPref.getString("userProfile", null)
        if (profileData != null) { Log.d("UserProfile", "User profile data: $profileData") }
        else { Log.d("UserProfile", "No user profile data found.") }
    }

    /**
     * Returns false when the session was not uploaded (offline or upload failed), so a queued
     * session stays queued.
     */
    suspend fun checkFinalScoreForUser(session: RankedSession): Boolean {
        // Clears the outcome flags left by any earlier session first, so the result screen sees
        // only flags set by this call.
        _lbState.update { it.copy(isNewHighScore = false, isNewScoreForToday = false, isFirstTimeUser = false, hasUploadedFirstScore = false) }
        // No userId means the player has never uploaded. False keeps a queued session queued, and
        // isFirstTimeUser sends the UI to the first-time path.
        if (_currentUser.value.userId == null) {
            _lbState.update { it.copy(isFirstTimeUser = true) }
            return false
        }
        _lbState.update { it.copy(currentScore = session.finalScore, isFirstTimeUser = false) }

        // Check if this is a twisted mode session
        val hasTwists = session.games.any { it.twists.isNotEmpty() }
        
        // A session with no twists in any game is refused above 100000 in classic mode. It is
        // reported, and true is returned so it is neither uploaded nor queued again; for example,
        // 100001 with no twists gives the error and true.
        if(!hasTwists && session.finalScore > 100000){
            _lbState.update {
                it.copy(
                    hasError = true,
                    errorMessage = "This score is too high for the classic Ranked version. Something went wrong. Send me an email to support@scores.example"
                )
            }
            return true
        }
        
        // Check if we have internet connection
        if (!networkManager.isNetworkAvailable()){ 
            // Queued for upload on reconnect; false makes uploadCachedSessions stop.
            offlineRankedGamesManager.addOfflineRankedSession(session); 
            _lbState.update { it.copy(displayOfflineDialog = true) }; 
            return false
        }
        
        // Check local storage first
        val lastScore = todayScoreStorage.getTodayScore(hasTwists)
        
        // Only a better score than the stored one for this mode is uploaded. With 85000 stored,
        // 82000 sends nothing, sets prevScore to 85000 and returns true. 90000 uploads, sets
        // isNewHighScore and stores 90000.
        if (lastScore != null) {
            if(session.finalScore <= lastScore) { 
                _lbState.update { it.copy(prevScore = lastScore, isNewHighScore = false) }
                return true
            }
            try {
                // uploadScore reports its own error into lbState; false leaves the stored score
                // unchanged.
                if (!uploadScore(session)) return false
                _lbState.update { it.copy(prevScore = lastScore, isNewHighScore = true) }

                // Update local storage
                todayScoreStorage.updateTodayScore(session.finalScore, hasTwists)
            } catch (e: Exception) {
                _lbState.update { it.copy(hasError = true, errorMessage = "Something went wrong. Please try again.") }
            }
        } else {
            // First score for this mode: after the upload, the cached RankData for this mode is
            // dropped both on disk and in memory, so fetchRankAndTotalCountsOnly recomputes ranks.
            try {
                if (!uploadScore(session)) return false

                _lbState.update { it.copy(isNewScoreForToday = true) }

                // Update local storage
                todayScoreStorage.updateTodayScore(session.finalScore, hasTwists)

                // Clear cached rank data for this specific mode since we've uploaded a new score
                rankedDataStorage.clearRankedData(hasTwists)
                if (memoryCache?.leaderboardType == (if (hasTwists) "twisted" else "classic")) {
                    memoryCache = null
                }
            } catch (e: Exception) {
                _lbState.update { it.copy(hasError = true, errorMessage = "Something went wrong. Please try again.") }
            }
        }
        return true
    }

    /**
     * Returns false when the session was not uploaded, like checkFinalScoreForUser.
     */
    suspend fun uploadFirstTimeScore(session: RankedSession): Boolean {
        // isUploadingScore is cleared in finally, so every return path, the offline one included,
        // ends the upload state.
        _lbState.update { it.copy(isUploadingScore = true) }

        try {
            // Check if we have internet connection
            if (!networkManager.isNetworkAvailable()) {
                offlineRankedGamesManager.addOfflineRankedSession(session)
                _lbState.update { it.copy(displayOfflineDialog = true) }
                return false
            }

            // Creates the Firestore user on first upload: document() generates the id on the
            // client, which goes into the current profile and is saved locally before the score
            // upload. A failed score upload therefore keeps the id, and later calls take
            // checkFinalScoreForUser.
            if (_currentUser.value.userId == null) {
                val newDocRef = firestore.collection("users").document()
                val userId = newDocRef.id
                _currentUser.value.userId = userId
                val userProfile = hashMapOf(
                    "nickname" to _currentUser.value.nickname,
                    "lastPlayed" to Date(),
                    "backupCode" to null
                )
                firestore.collection("users").document(userId).set(userProfile).await()
                saveUserProfile()
            }

            if (!uploadScore(session)) return false
            // Records the score under the mode the session was played in, so
            // checkFinalScoreForUser compares later sessions against it.
            todayScoreStorage.updateTodayScore(session.finalScore, session.games.any { it.twists.isNotEmpty() })
            _lbState.update { it.copy(isFirstTimeUser = false, hasUploadedFirstScore = true) }
        } catch (e: Exception) {
            _lbState.update { it.copy(hasError = true, errorMessage = "Something went wrong. Please try again.") }
            return false
        } finally {
            _lbState.update { it.copy(isUploadingScore = false) }
        }
        return true
    }

    /**
     * Writes one document per user per day under the mode's daily collection, keyed by userId, so
     * a later upload on the same day replaces the earlier one. Returns false with no userId or on
     * any failure.
     */
    private suspend fun uploadScore(session: RankedSession): Boolean {
        try {
            val userId = _currentUser.value.userId ?: return false
            // getToday() names the day document; getUserScoreDoc and the leaderboard queries read
            // it back with the same value.
            val todayDate = getToday()
            
            // Check if this is a twisted mode session
            val hasTwists = session.games.any { it.twists.isNotEmpty() }

            val scoreData = hashMapOf(
                "userId" to userId,
                "nickname" to _currentUser.value.nickname,
                "score" to session.finalScore,
                "timestamp" to Date(),
                "games" to session.games.map { it.toMap() },
                "platform" to "android",
                "isgv" to true,
                "isv24" to true
            )

            // Use different collections for twisted mode
            val collectionName = if (hasTwists) "daily_scores_twisted" else "daily_scores"
            // Path is daily_scores/today/scores/userId for classic and
            // daily_scores_twisted/today/scores/userId for twisted.
            val todayScoreRef = firestore.collection(collectionName).document(todayDate).collection("scores").document(userId)
            todayScoreRef.set(scoreData).await()

            // Dropping the TODAY and ALL_TIME timestamps for this mode makes the next fetch of
            // either skip the ten-minute cache and show the new score.
            val type = if (hasTwists) LeaderboardType.TWISTED else LeaderboardType.CLASSIC
            lastUpdate[type]?.remove(LeaderboardPeriod.TODAY)
            lastUpdate[type]?.remove(LeaderboardPeriod.ALL_TIME)
            return true
        } catch (e: Exception) {
            // Errors are reported through lbState instead of thrown; false tells callers the upload
            // did not finish.
            _lbState.update { it.copy(hasError = true, errorMessage = e.message ?: "Error uploading score.") }
            return false
        }
    }

    /**
     * Changes the nickname only in memory; nothing is saved or sent to the server here. On failed
     * validation it returns false with hasError set.
     */
    fun submitNickname(nickname: String): Boolean {
        // Validate nickname first
        val isValid = validateNickname(nickname)
        if (!isValid){ _lbState.update { it.copy(hasError = true) }; return false }

        _lbState.update { it.copy(hasError = false, errorMessage = "") }
        _currentUser.value = _currentUser.value.copy(nickname = nickname)
        return true
    }

    /**
     * Letters, digits, underscore, space and hyphen, 4 to 20 characters. "abc" fails on length,
     * while "Player_1 x" passes the pattern and then goes through ProfanityFilter. Each outcome
     * leaves its own errorMessage.
     */
    private fun validateNickname(nickname: String): Boolean {
        val regex = Regex("^[a-zA-Z0-9_ -]{4,20}$")
        if (!nickname.matches(regex)) {
            _lbState.update { it.copy(errorMessage = "Nickname must be 4-20 characters long and contain only letters, numbers, spaces, _, or -.") }
            return false
        }
        if (ProfanityFilter.containsProfanity(nickname)) {
            _lbState.update { it.copy(errorMessage = "Nickname contains inappropriate language. Please choose another.") }
            return false
        }

        _lbState.update { it.copy(errorMessage = "") }
        return true
    }

    /**
     * Sets loading before switching mode, so the rank state shows loading for the new mode until
     * the refetch of activePeriod finishes or returns from cache.
     */
    fun setLeaderboardTypeToTwisted(isTwisted: Boolean) {
        _loadingState.value = true
        _isTwistedMode.value = isTwisted
        viewModelScope.launch { activePeriod?.let { fetchLeaderboard(it) } }
    }

    /**
     * activePeriod is updated synchronously, so a mode switch right after this refetches the new
     * period.
     */
    fun switchToPeriod(period: LeaderboardPeriod) {
        _loadingState.value = true
        activePeriod = period
        viewModelScope.launch { fetchLeaderboard(period) }
    }

    /**
     * Refreshes one period of the current mode. It returns early when the period was fetched
     * within ten minutes or the device is offline. Otherwise it loads the top list and the total
     * count in parallel, ranks rows by position, appends the player's own row when outside the
     * list, and replaces that period's LeaderboardData. Errors only set errorMessage.
     * _loadingState is cleared in finally on every path, the cache hit included.
     */
    suspend fun fetchLeaderboard(period: LeaderboardPeriod) {
        try {
            val now = System.currentTimeMillis()
            // The type is read once here, so a mode switch during the awaits does not move this
            // result into the other mode.
            val currentType = getCurrentType()
            // Example: fetched at 1000000 ms and now 1500000 ms gives 500000 < 600000, so the call
            // returns without querying.
            val last = lastUpdate[currentType]?.get(period) ?: 0
            // 10 minutes cache
            if (now - last < updateInterval) return
            // Only a later successful fetch clears this offline flag.
            if (!networkManager.isNetworkAvailable()) { _lbState.update { it.copy(hasOfflineError = true) }; return }

            // 1. Get userId
            val userId = _currentUser.value.userId

            // 2. Prepare query and count query

            val (query, countQuery) = getLeaderboardQueryAndCount(period, currentType)

            // 3. Fetch snapshots in parallel (using coroutine scope)
            val (querySnapshot, countSnapshot) = coroutineScope {
                // Both requests run concurrently inside coroutineScope; if one throws, the other
                // is cancelled and the exception reaches the catch below.
                val querySnapshotDeferred = async { query.get().await() }
                val countSnapshotDeferred = async { countQuery.get(AggregateSource.SERVER).await() }
                querySnapshotDeferred.await() to countSnapshotDeferred.await()
            }

            // 4. Parse leaderboard, mapping with rank
            val leaderboardList = querySnapshot.documents.mapIndexed { idx, doc ->
                LeaderboardScore(
                    userId = doc.getString("userId") ?: "",
                    nickname = doc.getString("nickname") ?: "",
                    score = doc.getLong("score")?.toInt() ?: 0,
                    timestamp = doc.getDate("timestamp")!!,
                    games = (doc.get("games") as? List<*>)?.mapNotNull { (it as? Map<String, Any>)?.let { gameMap -> Game.fromMap(gameMap) } } ?: emptyList(),
                    platform = doc.getString("platform") ?: "",
                    rank = idx + 1
                )
            }.toMutableList() // Cast to MutableList so we can add current user if needed

            // Rows arrive sorted by score descending, so rank is position + 1 and tied scores get
            // different ranks. A document without a timestamp makes !! throw into the catch. The
            // count covers the whole collection, not only the 200 or 100 rows returned.
            val totalUniqueScores = countSnapshot.count.toInt()

            // 5. Find user rank in the main list
            val userIndexInList = if (userId != null) {
                // The player's row is found by userId; indexOfFirst gives -1 when absent, which
                // becomes null, and with no userId nothing is searched.
                leaderboardList.indexOfFirst { it.userId == userId }.takeIf { it != -1 }
            } else null

            var userRank: Int? = userIndexInList?.plus(1)
            var userEntry: LeaderboardScore? = null

            // 6. If user not in main leaderboard, fetch their outside rank and add to list/card
            if (userIndexInList == null) {
                // Player outside the top list: their own document is read and ranked separately.
                // When found, the entry is appended after the top rows.
                val rankWithEntry = getUserOutsideRankAndScore(period, userId, currentType)
                if (rankWithEntry != null) {
                    leaderboardList.add(rankWithEntry)
                    userEntry = rankWithEntry
                }
            }

            // Rank comes from the list position when present, else from the outside query; it
            // stays null when the player has no score for this period.
            userRank = userRank ?: userEntry?.rank


            // 7. Store result in leaderboardData map with current type
            _leaderboardStorage.update { old ->
                val currentTypeData = old[currentType]?.toMutableMap() ?: mutableMapOf()
                currentTypeData[period] = LeaderboardData(
                    scores = leaderboardList,
                    userRank = userRank,
                    totalPlayers = totalUniqueScores
                )
                // A new outer map as well, so the StateFlow sees a new value.
                old.toMutableMap().apply {
                    this[currentType] = currentTypeData
                }
            }
            // Stamped with the time taken before the queries, so the ten-minute window starts at
            // request time.
            lastUpdate[currentType]?.put(period, now)

            _lbState.update { it.copy(hasOfflineError = false) }
        } catch (e: Exception) {
            _lbState.update { it.copy(errorMessage = "Error fetching leaderboard: ${e.message}") }
        } finally { _loadingState.value = false }
    }

    // Update twist stats after a game finishes
    fun updateTwistStats(forGame: Game, gameMode: GameMode) {
        // Only players with a userId and twists enabled build up stats here.
        val userId = _currentUser.value.userId ?: return
        if (!currentUser.value.hasTwistsAvailable) return

        // Get current stats and update them
        if (gameMode == GameMode.TODAY && forGame.didWin ||
            forGame.didWin && forGame.hintsUsed <= 3
        ) {
            // Valid daily game win or low hints win, update stats
            val updatedStats = _currentUser.value.twistStats
            // A won game counts as a daily win in TODAY mode, and as a low-hint win with 3 or
            // fewer hints. A TODAY win with 2 hints raises both.
            var statsUpdated = false

            // Track daily game wins
            if (gameMode == GameMode.TODAY && forGame.didWin) {
                updatedStats.dailyGamesWon += 1
                statsUpdated = true
            }

            // Track low hints win
            if (forGame.didWin && forGame.hintsUsed <= 3) {
                updatedStats.lowHintWins += 1
                statsUpdated = true
            }

            // Five is every Twist, as the exhaustive when in getTwistProgress shows.
            if (statsUpdated || _currentUser.value.unlockedTwists.size != 5) {
                // Check if any new twists were unlocked
                val newUnlocks = checkUnlocks(updatedStats)

                // Update unlocked twists set
                val updatedUnlocks = _currentUser.value.unlockedTwists.union(newUnlocks)

                // Update user profile
                _currentUser.update {
                    it.copy(
                        twistStats = updatedStats,
                        unlockedTwists = updatedUnlocks
                    )
                }

                // Save locally
                saveUserProfile()

                // Offline, the change is already saved locally and is queued as a TwistUpdate with
                // updatedStats and only the newly unlocked twists; uploadOfflineTwistUpdates
                // merges the queue later and no Firestore write is tried now.
                if (!networkManager.isNetworkAvailable()) {
                    val twistUpdate = TwistUpdate(updatedStats, newUnlocks)
                    offlineTwistUpdates.add(twistUpdate)
                    // Save offline twist updates to storage
                    offlineTwistUpdatesStorage.saveOfflineTwistUpdates(offlineTwistUpdates)
                    return
                }

                // Update Firestore
                updateTwistStatsInFirestore(userId, updatedStats, updatedUnlocks)
            }
        }
    }

    // Update twist stats after a ranked session finishes
    fun updateTwistStatsForRankedGames(games: List<Game>, finalScore: Int) {
        // Counts every ranked session, including those of players who do not yet have twists
        // available.
        val updatedStats = _currentUser.value.twistStats

        // Track ranked games played
        updatedStats.rankedGamesPlayed += 1

        // Exact equality: the nudge fires only on the 2nd ranked session and twists become
        // available only on the 3rd. A migrated profile starting at 3 goes straight to 4 and
        // triggers neither.
        if (updatedStats.rankedGamesPlayed == 2) {
            _showTwistNudge.value = true
            hapticsManager.playLight()
        } else if (updatedStats.rankedGamesPlayed == 3) {
            _showTwistsAvailable.value = true
            _currentUser.update { it.copy(hasTwistsAvailable = true) }
            hapticsManager.playLight()
        }

        // Only update stats if hasTwistsAvailable is true, but still track ranked games played for all users
        if (currentUser.value.hasTwistsAvailable) {
            // Track high scoring games
            if (finalScore > 90000) {
                // Thresholds are strict: 96000 counts for both, 92000 only for over 90k, and
                // exactly 90000 for neither.
                updatedStats.rankedGamesOver90k += 1
                if (finalScore > 95000) {
                    updatedStats.rankedGamesOver95k += 1
                }
            }

            // Track low hints wins
            var lowHintsWins = 0
            // Every game in the session with at most 3 hints counts, whether or not it was won.
            games.forEach { game ->
                if (game.hintsUsed <= 3) {
                    lowHintsWins += 1
                }
            }

            updatedStats.lowHintWins += lowHintsWins

            val userId = _currentUser.value.userId ?: return
            // Unlike updateTwistStats, unlocking and saving happen here only while fewer than five
            // twists are unlocked.
            if (_currentUser.value.unlockedTwists.size != 5) {
                // Check if any new twists were unlocked
                val newUnlocks = checkUnlocks(updatedStats)

                // Update unlocked twists set
                val updatedUnlocks = _currentUser.value.unlockedTwists.union(newUnlocks)

                // Update user profile
                _currentUser.update {
                    it.copy(
                        twistStats = updatedStats,
                        unlockedTwists = updatedUnlocks
                    )
                }

                // Save locally
                saveUserProfile()

                if (!networkManager.isNetworkAvailable()) {
                    val twistUpdate = TwistUpdate(updatedStats, newUnlocks)
                    offlineTwistUpdates.add(twistUpdate)
                    // Save offline twist updates to storage
                    offlineTwistUpdatesStorage.saveOfflineTwistUpdates(offlineTwistUpdates)
                    return
                }

                // Update Firestore
                updateTwistStatsInFirestore(userId, updatedStats, updatedUnlocks)
            }
        }
    }

    /**
     * The update is not awaited, and a failure is only logged, not queued. Firestore's update
     * fails when the users document does not exist.
     */
    private fun updateTwistStatsInFirestore(userId: String, updatedStats: TwistStats, unlockedTwists: Set<Twist>) {
        val userDoc = firestore.collection("users").document(userId)
        userDoc.update(mapOf(
            "twistStats" to updatedStats.toMap(),
            "unlockedTwists" to Twist.toStringList(unlockedTwists)
        ))
            .addOnSuccessListener {
                Log.d("TwistStats", "Firestore updated successfully")
            }
            .addOnFailureListener { e ->
                Log.e("TwistStats", "Error updating Firestore: ${e.message}", e)
            }
    }

    /**
     * Returns only the twists whose counter has reached unlockNumber and that were not already
     * unlocked, so each twist is reported once. It plays a haptic when at least one is new.
     */
    private fun checkUnlocks(stats: TwistStats): Set<Twist> {
        // Reset new unlock flags
        _hasUnlockedNewTwists.value = false
        _newUnlockedTwists.value = emptySet()

        val newUnlocks = mutableSetOf<Twist>()
        val currentUnlocked = _currentUser.value.unlockedTwists

        // Check each twist against its unlock conditions

        // Flip (rankedGamesOver95k)
        if (stats.rankedGamesOver95k >= Twist.FLIP.unlockNumber && !currentUnlocked.contains(Twist.FLIP)) {
            newUnlocks.add(Twist.FLIP)
        }

        // Borderless (dailyGamesWon)
        if (stats.dailyGamesWon >= Twist.BORDERLESS.unlockNumber && !currentUnlocked.contains(Twist.BORDERLESS)) {
            newUnlocks.add(Twist.BORDERLESS)
        }

        // Ghosts (rankedGamesOver90k)
        if (stats.rankedGamesOver90k >= Twist.GHOSTS.unlockNumber && !currentUnlocked.contains(Twist.GHOSTS)) {
            newUnlocks.add(Twist.GHOSTS)
        }

        // Ephemeral (lowHintWins)
        if (stats.lowHintWins >= Twist.EPHEMERAL.unlockNumber && !currentUnlocked.contains(Twist.EPHEMERAL)) {
            newUnlocks.add(Twist.EPHEMERAL)
        }

        // Nameless (rankedGamesPlayed)
        if (stats.rankedGamesPlayed >= Twist.NAMELESS.unlockNumber && !currentUnlocked.contains(Twist.NAMELESS)) {
            newUnlocks.add(Twist.NAMELESS)
        }

        // Update unlock state for UI notification
        if (newUnlocks.isNotEmpty()) {
            _hasUnlockedNewTwists.value = true
            _newUnlockedTwists.value = newUnlocks
            hapticsManager.playMedium()
        }

        return newUnlocks
    }

    /**
     * Returns (current counter, required count) for the statistic that gates each twist; the when
     * must stay exhaustive over Twist.
     */
    fun getTwistProgress(twist: Twist): Pair<Int, Int> {
        return when (twist) {
            Twist.FLIP -> Pair(_currentUser.value.twistStats.rankedGamesOver95k, twist.unlockNumber)
            Twist.BORDERLESS -> Pair(_currentUser.value.twistStats.dailyGamesWon, twist.unlockNumber)
            Twist.GHOSTS -> Pair(_currentUser.value.twistStats.rankedGamesOver90k, twist.unlockNumber)
            Twist.EPHEMERAL -> Pair(_currentUser.value.twistStats.lowHintWins, twist.unlockNumber)
            Twist.NAMELESS -> Pair(_currentUser.value.twistStats.rankedGamesPlayed, twist.unlockNumber)
        }
    }

    fun getTwistUnlockProgress(twist: Twist): Pair<Int, Int> = getTwistProgress(twist)

    /**
     * Daily periods keep the player's document under the date document's scores subcollection;
     * all-time documents are keyed by userId at the collection root.
     */
    private suspend fun getUserScoreDoc(
        period: LeaderboardPeriod,
        userId: String,
        type: LeaderboardType = getCurrentType()
    ): DocumentSnapshot {
        val collectionName = getCollectionName(period, type)
        val docRef = when (period) {
            LeaderboardPeriod.TODAY -> firestore.collection(collectionName).document(getToday())
                .collection("scores").document(userId)

            LeaderboardPeriod.YESTERDAY -> firestore.collection(collectionName).document(getYesterday())
                .collection("scores").document(userId)

            LeaderboardPeriod.ALL_TIME -> firestore.collection(collectionName).document(userId)
        }
        return docRef.get().await()
    }

    /**
     * Ranks a player missing from the top list as the number of documents in the same collection
     * with a strictly higher score, plus 1. Three scores above 70000 give rank 4, and equal scores
     * share that rank. Returns null without a userId, a document or a score field.
     */
    private suspend fun getUserOutsideRankAndScore(
        period: LeaderboardPeriod,
        userId: String?,
        type: LeaderboardType = getCurrentType()
    ): LeaderboardScore? {
        // Builds the entry from the player's document; a missing timestamp throws through !!,
        // which fetchLeaderboard catches.
        fun toLeaderboardScore(doc: DocumentSnapshot, userId: String, userRank: Int): LeaderboardScore? {
            val score = doc.getLong("score") ?: return null
            val nickname = doc.getString("nickname").orEmpty()
            val timestamp = doc.getDate("timestamp")!!
            val games = (doc.get("games") as? List<*>)?.mapNotNull { g ->
                (g as? Map<String, Any>)?.let { Game.fromMap(it) }
            } ?: emptyList()
            val platform = doc.getString("platform").orEmpty()

            return LeaderboardScore(
                userId = userId,
                nickname = nickname,
                score = score.toInt(),
                timestamp = timestamp,
                games = games,
                platform = platform,
                rank = userRank
            )
        }

        if (userId == null) return null

        val userDocSnapshot = getUserScoreDoc(period, userId, type)
        if (!userDocSnapshot.exists()) return null

        val userScore = userDocSnapshot.getLong("score") ?: return null
        val collectionName = getCollectionName(period, type)

        val countQuery = when (period) {
            LeaderboardPeriod.TODAY -> firestore.collection(collectionName)
                .document(getToday())
                .collection("scores")
                .whereGreaterThan("score", userScore)

            LeaderboardPeriod.YESTERDAY -> firestore.collection(collectionName)
                .document(getYesterday())
                .collection("scores")
                .whereGreaterThan("score", userScore)

            LeaderboardPeriod.ALL_TIME -> firestore.collection(collectionName)
                .whereGreaterThan("score", userScore)
        }

        // AggregateSource.SERVER makes the backend compute the count instead of the local cache.
        val countSnapshot = countQuery.count().get(AggregateSource.SERVER).await()
        val userRank = countSnapshot.count.toInt() + 1

        return toLeaderboardScore(userDocSnapshot, userId, userRank)
    }

    /**
     * Sends the whole queue as one write: the stats of the newest entry by timestamp, plus the
     * union of every entry's new unlocks merged with the current unlocked set. The queue is
     * cleared in memory and on disk only after the write succeeds; on failure it is logged and
     * kept for the next reconnect.
     */
    internal suspend fun uploadOfflineTwistUpdates() {
        if (offlineTwistUpdates.isEmpty() || _currentUser.value.userId == null) return

        try {
            // Combine all new unlocks from all items
            val allNewUnlocks = mutableSetOf<Twist>()
            // The !! holds because the empty case returned above.
            val latestStats = offlineTwistUpdates.maxByOrNull { it.timestamp }!!.stats

            offlineTwistUpdates.forEach { update ->
                allNewUnlocks.addAll(update.newUnlocks)
            }

            val userId = _currentUser.value.userId!!
            val userDoc = firestore.collection("users").document(userId)

            // Update Firestore with the latest stats and all unlocked twists
            if (allNewUnlocks.isEmpty()) {
                userDoc.update("twistStats", latestStats.toMap()).await()
            } else {
                val updatedUnlocks = _currentUser.value.unlockedTwists.union(allNewUnlocks)
                val updates = mapOf(
                    "twistStats" to latestStats.toMap(),
                    "unlockedTwists" to Twist.toStringList(updatedUnlocks)
                )
                userDoc.update(updates).await()
            }

            // Clear the list after successful upload
            offlineTwistUpdates.clear()
            // Clear offline twist updates from storage
            offlineTwistUpdatesStorage.saveOfflineTwistUpdates(offlineTwistUpdates)

            _lbState.update { it.copy(hasUploadedOfflineTwistUpdates = true) }
        } catch (e: Exception) {
            Log.e("LeaderboardViewModel", "Error uploading offline twist updates: ${e.message}", e)
        }
    }

    /**
     * Both daily periods share one collection with each day as a separate document; all-time has
     * its own collection per mode.
     */
    private fun getCollectionName(period: LeaderboardPeriod, type: LeaderboardType): String {
        return when (type) {
            LeaderboardType.CLASSIC -> when (period) {
                LeaderboardPeriod.TODAY, LeaderboardPeriod.YESTERDAY -> "daily_scores"
                LeaderboardPeriod.ALL_TIME -> "all_time_scores"
            }

            LeaderboardType.TWISTED -> when (period) {
                LeaderboardPeriod.TODAY, LeaderboardPeriod.YESTERDAY -> "daily_scores_twisted"
                LeaderboardPeriod.ALL_TIME -> "all_time_scores_twisted"
            }
        }
    }

    /**
     * Each pair holds the ordered top query and a count over the same reference. TODAY returns up
     * to 200 rows, YESTERDAY and ALL_TIME up to 100, and the count can be larger than the rows
     * returned.
     */
    private fun getLeaderboardQueryAndCount(
        period: LeaderboardPeriod,
        type: LeaderboardType
    ): Pair<Query, AggregateQuery> {
        val collectionName = getCollectionName(period, type)
        return when (period) {
            LeaderboardPeriod.TODAY -> {
                val ref = firestore.collection(collectionName)
                    .document(getToday())
                    .collection("scores")
                ref.orderBy("score", Query.Direction.DESCENDING).limit(200L) to ref.count()
            }

            LeaderboardPeriod.YESTERDAY -> {
                val ref = firestore.collection(collectionName)
                    .document(getYesterday())
                    .collection("scores")
                ref.orderBy("score", Query.Direction.DESCENDING).limit(100L) to ref.count()
            }

            LeaderboardPeriod.ALL_TIME -> {
                val ref = firestore.collection(collectionName)
                ref.orderBy("score", Query.Direction.DESCENDING).limit(100L) to ref.count()
            }
        }
    }

    // Fetches only rank and total counts, using cached data while it is valid
    suspend fun fetchRankAndTotalCountsOnly(
        periods: List<LeaderboardPeriod> = listOf(LeaderboardPeriod.TODAY, LeaderboardPeriod.ALL_TIME),
        isTwisted: Boolean = _isTwistedMode.value
    ): RankData {
        // Check memory cache first
        memoryCache?.let { cache ->
            if (cache.isValid() && cache.leaderboardType == (if (isTwisted) "twisted" else "classic")) {
                // The memory cache is reused only while valid and for the same mode, since it
                // holds one RankData for either mode.
                return cache
            }
        }

        // Check persisted cache
        val cachedData = rankedDataStorage.getRankedData(isTwisted)
        // Persisted data is stored per mode, so only validity is checked; a hit also refills the
        // memory cache.
        if (cachedData != null && cachedData.isValid()) {
            memoryCache = cachedData
            return cachedData
        }

        // Reached only on a cache miss; without a userId this throws, so callers must handle it.
        val userId = _currentUser.value.userId ?: throw Exception("User not found")
        val type = if (isTwisted) LeaderboardType.TWISTED else LeaderboardType.CLASSIC

        // IntRefs start at 0, so a period that is not requested, or that the helper ignores such
        // as YESTERDAY, is stored as rank 0 and total 0.
        val todayRank = Ref.IntRef()
        val todayTotal = Ref.IntRef()
        val alltimeRank = Ref.IntRef()
        val alltimeTotal = Ref.IntRef()

        // Fetch the user's score, rank and total count for each requested period
        coroutineScope {
            // The helper starts one async per period in this scope; coroutineScope returns only
            // after all have finished and rethrows the first failure.
            fetchRankAndTotalCountsOnly(periods, this@LeaderboardViewModel, userId, type, todayRank, todayTotal, alltimeRank, alltimeTotal)
        }

        // Create the data object
        val rankData = RankData(
            todayRank = todayRank.element,
            todayTotal = todayTotal.element,
            alltimeRank = alltimeRank.element,
            alltimeTotal = alltimeTotal.element,
            timestamp = System.currentTimeMillis(),
            leaderboardType = if (isTwisted) "twisted" else "classic"
        )

        // Store in memory cache
        memoryCache = rankData

        // Persist
        rankedDataStorage.updateRankedData(rankData, isTwisted)

        return rankData
    }

    /**
     * Returns the collection used for counting together with the player's own document, for TODAY
     * (date subcollection) and ALL_TIME (collection root) only; YESTERDAY throws
     * IllegalArgumentException.
     */
    internal suspend fun getReferenceAndUserScore(
        period: LeaderboardPeriod,
        userId: String,
        type: LeaderboardType
    ): Pair<CollectionReference, DocumentSnapshot> {
        val collectionName = getCollectionName(period, type)
        val collectionRef = when (period) {
            LeaderboardPeriod.TODAY -> firestore.collection(collectionName)
                .document(getToday())
                .collection("scores")
            LeaderboardPeriod.ALL_TIME -> firestore.collection(collectionName)
            else -> throw IllegalArgumentException("Unsupported period")
        }

        val userDocRef = when (period) {
            LeaderboardPeriod.TODAY -> collectionRef.document(userId)
            LeaderboardPeriod.ALL_TIME -> collectionRef.document(userId)
            else -> throw IllegalArgumentException("Unsupported period")
        }

        val userDoc = userDocRef.get().await()
        return Pair(collectionRef, userDoc)
    }

    fun dismissTwistNudge() { _showTwistNudge.value = false }

    fun dismissTwistsAvailable() { _showTwistsAvailable.value = false }

    fun dismissNewTwistUnlocks() { _hasUnlockedNewTwists.value = false }

    fun dismissOfflineDialog() { _lbState.update { it.copy(displayOfflineDialog = false) } }

    /**
     * Validation and an empty userId fail before any request; otherwise isChangingNickname stays
     * set for the duration. Only a 200 response with success = true updates the profile, stores
     * the change time and resets every leaderboard, and every failure ends as a thrown
     * NicknameChangeError.
     */
    suspend fun changeNickname(userId: String, newNickname: String): NicknameChangeResponse {
        // validateNickname's specific message is replaced here by a generic one.
        if (!validateNickname(newNickname)){
            _lbState.update { it.copy(hasError = true, errorMessage = "Invalid nickname format.") }
            throw NicknameChangeError.InvalidFormat
        }

        // Thrown before lbState is touched, so no error message is shown.
        if (userId.isEmpty()) { throw NicknameChangeError.NoUserId }

        _lbState.update { it.copy(hasError = false, errorMessage = "", isChangingNickname = true) }

        val endpoint = "$functionsURL/changeNickname"
        val requestData = NicknameChangeRequest(userId, newNickname)
        val jsonData  = Json.encodeToString(requestData)

        try {
            val response = networkManager.postRequest(endpoint, jsonData)
            // The body is read before the status code is checked, so a missing body counts as a
            // network error for any status.
            val responseBody = response.body?.string() ?: throw NicknameChangeError.NetworkError

            when (response.code) {
                200 -> {
                    val nicknameChangeResponse = Json.decodeFromString<NicknameChangeResponse>(responseBody)
                    if (!nicknameChangeResponse.success) {
                        throw NicknameChangeError.ServerError
                    }
                    // Successful nickname change
                    recordNicknameChange()

                    // Refresh all leaderboards with new nickname
                    refreshAllLeaderboards()

                    // Update user profile with new nickname
                    _currentUser.update { it.copy(nickname = newNickname, isDefaultNickname = false) }
                    saveUserProfile()

                    return nicknameChangeResponse
                }
                400 -> throw NicknameChangeError.InvalidFormat
                404 -> throw NicknameChangeError.UserNotFound
                409 -> throw NicknameChangeError.NicknameTaken
                // The server's limit is copied locally: recording the time blocks changes for the
                // next 24 hours, and RateLimited always carries 24 whatever time the server has
                // left.
                429 -> {
                    recordNicknameChange()
                    throw NicknameChangeError.RateLimited(24)
                }
                else -> throw NicknameChangeError.ServerError
            }
        } catch (e: Exception) {
            // NicknameChangeError cases are created through Exception() with no message, so for
            // them errorMessage becomes "Network error."; other exceptions show their own message
            // and are rethrown as NetworkError.
            _lbState.update { it.copy(hasError = true, errorMessage = e.message ?: "Network error.") }
            throw e as? NicknameChangeError ?: NicknameChangeError.NetworkError
        } finally {
            _lbState.update { it.copy(isChangingNickname = false) }
        }
    }

    /**
     * Same as changeNickname but returns the thrown error as a failed Result.
     */
    suspend fun updateNickname(userId: String, newNickname: String): Result<NicknameChangeResponse> =
        runCatching { changeNickname(userId, newNickname) }

    /**
     * Called only from init; turns the stored change time into canChangeNickname and
     * hoursRemaining, and a stored 0 means no change was ever made.
     */
    private fun updateRateLimitStatus() {
        val sharedPreferences = context.getSharedPreferences("com.solmerix.mapgame.user", Context.MODE_PRIVATE)
        val timestamp = sharedPreferences.getLong("lastNicknameChangeTimestamp", 0L)

        if (timestamp == 0L) {
            _lbState.update { it.copy(canChangeNickname = true, hoursRemaining = 0) }
            return
        }

        val lastChangeDate = Date(timestamp)
        // Whole hours by Long division: 5 h 50 min ago gives 5 elapsed and 19 remaining, while 30
        // h ago allows a change.
        val hoursElapsed = (Date().time - lastChangeDate.time) / (1000 * 60 * 60)

        if (hoursElapsed >= 24) {
            _lbState.update { it.copy(canChangeNickname = true, hoursRemaining = 0) }
        } else {
            val hours = 24 - hoursElapsed
            _lbState.update { it.copy(canChangeNickname = false, hoursRemaining = hours.toInt()) }
        }
    }

    /**
     * Stores now as the last change, which starts a fresh 24-hour lock both on disk and in
     * lbState.
     */
    private fun recordNicknameChange() {
        val sharedPreferences = context.getSharedPreferences("com.solmerix.mapgame.user", Context.MODE_PRIVATE)
        sharedPreferences.edit()
            .putLong("lastNicknameChangeTimestamp", Date().time)
            .apply()

        _lbState.update { it.copy(canChangeNickname = false, hoursRemaining = 24) }
    }

    /**
     * Empties every type and period entry, clears all fetch timestamps so the ten-minute cache
     * cannot short-circuit, and clears persisted rank data for both modes. It then refetches the
     * active period, or TODAY if none is set; with shouldRefetch = false only the reset happens.
     */
    private fun refreshAllLeaderboards(shouldRefetch: Boolean = true) {
        _leaderboardStorage.update {
            mapOf(
                LeaderboardType.CLASSIC to mapOf(
                    LeaderboardPeriod.TODAY to LeaderboardData(),
                    LeaderboardPeriod.YESTERDAY to LeaderboardData(),
                    LeaderboardPeriod.ALL_TIME to LeaderboardData()
                ),
                LeaderboardType.TWISTED to mapOf(
                    LeaderboardPeriod.TODAY to LeaderboardData(),
                    LeaderboardPeriod.YESTERDAY to LeaderboardData(),
                    LeaderboardPeriod.ALL_TIME to LeaderboardData()
                )
            )
        }
        LeaderboardType.entries.forEach { type -> lastUpdate[type] = mutableMapOf() }

        rankedDataStorage.clearAllRankedData()
        if (shouldRefetch) {
            viewModelScope.launch {
                activePeriod?.let { fetchLeaderboard(it) } ?: fetchLeaderboard(LeaderboardPeriod.TODAY)
            }
        }
    }

    /**
     * Removes the stored change time, which lifts the lock at once.
     */
    private fun deleteNicknameChangeData() {
        val sharedPreferences = context.getSharedPreferences("com.solmerix.mapgame.user", Context.MODE_PRIVATE)
        sharedPreferences.edit().remove("lastNicknameChangeTimestamp").apply()

        _lbState.update { it.copy(canChangeNickname = true, hoursRemaining = 0) }
    }
}
