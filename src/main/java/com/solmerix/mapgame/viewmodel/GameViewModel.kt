/*
 * Runs one map-guessing game at a time in daily (TODAY), PRACTICE or three-game RANKED mode, and
 * publishes everything the screen needs through a single GameUiState flow. setGameMode picks a
 * quiz and resetGame builds a fresh Game from it. startGame starts the clock, and each
 * handleUserGuess scores a guess against the hints revealed so far until a correct guess or zero
 * lives calls endGame. endGame settles the score, records stats and schedules timed dialog, ad and
 * review flags. Twists rebuild the map from originalPaths, and the Game inside the state is
 * mutated in place and shared by state copies.
 */
package com.solmerix.mapgame.viewmodel

import android.graphics.Matrix
import android.graphics.Path
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.solmerix.mapgame.GameMode
import com.solmerix.mapgame.MgBorderStatus
import com.solmerix.mapgame.data.CountryInfo
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.Hint
import com.solmerix.mapgame.data.HintType
import com.solmerix.mapgame.data.MapGamePath
import com.solmerix.mapgame.data.Quiz
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.data.Twist
import com.solmerix.mapgame.utils.calculateTimeDeduction
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.roundToTwoDecimals
import com.solmerix.mapgame.correctGuessPerHintPoints
import com.solmerix.mapgame.errorColor
import com.solmerix.mapgame.firstDay
import com.solmerix.mapgame.highlightColor
import com.solmerix.mapgame.maxDistForHintCheck
import com.solmerix.mapgame.notFoundColor
import com.solmerix.mapgame.defaultColor
import com.solmerix.mapgame.optimalTime
import com.solmerix.mapgame.populationLevels
import com.solmerix.mapgame.superQuickThreshold
import com.solmerix.mapgame.unusedHintPoints
import com.solmerix.mapgame.winPoints
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Every collaborator comes in through the constructor; the keys of allCountriesData are the exact
 * country names that guesses, hints and path country fields are compared against.
 */
class GameViewModel(
    allCountriesData: Map<String, CountryInfo>,
    statsManagerRef: StatsManager,
    practiceStatsManagerRef: PracticeStatsManager,
    rankedStatsManagerRef: RankedStatsManager,
    practiceQuizzesData: List<Quiz>,
    pathsData: List<MapGamePath>,
    settingsManagerRef: SettingsManager,
    networkManagerRef: NetworkManager,
    practiceGamesManagerRef: PracticeGamesManager,
    hapticsManagerRef: HapticsManager,
    leaderboardViewModelRef: LeaderboardViewModel
) : ViewModel() {

    /**
     * Handle to the looping ghost coroutine. startGhostCycle cancels any previous loop before
     * replacing it, and stopGhostCycle cancels and clears it, so at most one cycle loop runs.
     */
    private var ghostAnimationJob: Job? = null

    /**
     * Practice games finished since PRACTICE was last selected. setGameMode zeroes it and endGame
     * raises it after each practice game. Its value decides which games show an interstitial
     * (every third) or a review prompt.
     */
    private var practiceGamesCount = 0
    /**
     * Ranked sessions completed during this ViewModel's lifetime, counted in endGame. Nothing in
     * this class resets it, so the ranked interstitial falls on sessions 3, 6, 9 and so on.
     */
    private var rankedSessionsCount = 0

    /**
     * Untransformed map paths. resetGame restores them and every twist transformation starts from
     * them, so a second flip mirrors the original map rather than undoing the first.
     */
    private var originalPaths = listOf<MapGamePath>()

    private val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState.asStateFlow()

    var allCountries: Map<String, CountryInfo> = allCountriesData
    private var practiceQuizzes: List<Quiz> = practiceQuizzesData
    private var statsManager: StatsManager = statsManagerRef
    private var practiceStatsManager: PracticeStatsManager = practiceStatsManagerRef
    private var rankedStatsManager: RankedStatsManager = rankedStatsManagerRef
    private var networkManager: NetworkManager = networkManagerRef
    private var practiceGamesManager: PracticeGamesManager = practiceGamesManagerRef
    private var leaderboardViewModel: LeaderboardViewModel = leaderboardViewModelRef
    var hapticsManager: HapticsManager = hapticsManagerRef

    /**
     * Date that the game number is derived from; it is set at construction and changed only by
     * handleResume when the calendar day has moved on.
     */
    private var today = LocalDate.now()
    /**
     * Days since firstDay plus one, so firstDay itself is game 1 and, for example, the tenth day
     * after it is game 11.
     */
    var gameNumber = ChronoUnit.DAYS.between(firstDay, today).toInt() + 1

    /**
     * Date stamp written on every Game; DailyNotificationWorker formats its own date with the same
     * dd/MM/yyyy pattern to find today's game.
     */
    private val todayReadable: String
        get() = today.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    private val _gameMode = MutableStateFlow(GameMode.UNSELECTED)
    val gameMode: StateFlow<GameMode> = _gameMode.asStateFlow()

    private val settingsManager: SettingsManager = settingsManagerRef

    private val shouldShowAds: Boolean
        get() = settingsManager.shouldShowAds

    /**
     * Indices into practiceQuizzes chosen for the current ranked session, one for each position.
     * An empty list makes pickQuiz draw three new indices, and resetRankedSession empties it to
     * force that.
     */
    private var rankedGameNumbers = listOf<Int>()
    /**
     * Current ranked session. Its gameNumber is the 1-based position of the game being played (1
     * to 3), not the daily game number.
     */
    private val _rankedSession = MutableStateFlow(RankedSession(games = mutableListOf(), gameNumber = 1))
    val rankedSession: StateFlow<RankedSession> = _rankedSession.asStateFlow()

    /**
     * Assigns the initial state's path fields directly rather than emitting a new state;
     * pathsNoLabels keeps only the paths whose id lacks "label".
     */
    init {
        originalPaths = pathsData
        _uiState.value.paths = pathsData
        _uiState.value.pathsNoLabels = pathsData.filter { !it.id.contains("label") }
    }

    fun unsetGameMode() {
        _gameMode.value = GameMode.UNSELECTED
    }

    /**
     * Switches mode and prepares its board. The mode is stored first because pickQuiz branches on
     * gameMode.value, and the call suspends while a daily quiz is fetched. A fetch that finds no
     * document throws out of this call.
     */
    suspend fun setGameMode(gameMode: GameMode) {
        _gameMode.value = gameMode

        val quiz = pickQuiz()
        _uiState.update { currentState -> currentState.copy(quiz = quiz, activeTwists = emptySet()) }
        // Reset once the quiz is in, so the new game carries this quiz's answer and hints.
        resetGame()
        // Entering practice restarts the count that spaces out practice interstitials and review
        // prompts.
        if (gameMode == GameMode.PRACTICE) practiceGamesCount = 0
        // If today's daily game is already recorded, it is replayed read-only instead of being
        // played again. If a ranked session is saved, it is restored. In any other case the fresh
        // board from resetGame stays.
        when {
            hasPlayedTodaysGame() && gameMode == GameMode.TODAY -> retrieveGame(gameNumber)
            gameMode == GameMode.RANKED && rankedStatsManager.hasSavedRankedSession() -> retrieveRankedSession()
        }
    }

    /**
     * Today counts as played when lastGamePlayed, which updateStats keeps at the newest recorded
     * game number, equals today's number.
     */
    private fun hasPlayedTodaysGame(): Boolean {
        return gameNumber == statsManager.stats.lastGamePlayed
    }

    /**
     * Handles the app coming back on a later day. When the derived game number differs from the
     * stored one, the date and number move forward and the board is cleared at once. repickQuiz
     * then resets the board again after the new quiz has been loaded.
     */
    fun handleResume() {
        val now = LocalDate.now()
        val currentGameNumber = ChronoUnit.DAYS.between(firstDay, now).toInt() + 1
        if (gameNumber != currentGameNumber) {
            today = now
            gameNumber = currentGameNumber
            repickQuiz()
            resetGame()
        }
    }

    /**
     * Rebuilds the finished board for a saved daily game. Its guesses are replayed to repaint
     * wrong guesses and refill guessResults, then the saved values overwrite everything the replay
     * changed. Nothing happens if no stored game has that number.
     */
    private fun retrieveGame(gameNumber: Int) {
        val game = statsManager.stats.games.find { it.gameNumber == gameNumber } ?: return

        // Starting from zero lets the replay raise hintsUsed by one before each guess. Guess i
        // (0-based) is then checked against i + 1 hints, the same count it had during play, where
        // startGame sets 1 and each wrong guess adds one.
        _uiState.update { currentState ->
            currentState.game.hintsUsed = 0
            currentState
        }

        // Replays at most hintsUsed guesses. For a win on the fourth guess with hintsUsed 4, all
        // four are replayed, and the answer's error fill is replaced by the final colour below.
        for (i in 0 until minOf(game.hintsUsed, game.guesses.size)) {
            _uiState.update { currentState ->
                currentState.game.hintsUsed++
                currentState.copy(paths = currentState.paths.map { path ->
                    if (path.id == game.guesses[i].replace(" ", "_"))
                            path.copy(fill = errorColor)
                    else
                        path
                })
            }
            // The returned points are ignored; the call only rebuilds the guessResults entry for
            // this guess.
            calculateGuessScore(game.guesses[i])
        }

        // Restore the saved game's properties
        _uiState.update { currentState ->
            currentState.game.apply {
                score = game.score
                guesses = game.guesses
                didWin = game.didWin
                hintsUsed = game.hintsUsed
                time = game.time
                guessResults = game.guessResults
                // Games saved without a time deduction get one computed from their stored time.
                timeDeduction = game.timeDeduction ?: calculateTimeDeduction(game.time.toInt())
                twists = game.twists
            }
            // Lives shown for the finished game are 0 when all ten hints were used and otherwise
            // 11 minus hintsUsed, so a game with 4 hints shows 7.
            currentState.copy(
                lives = if (game.hintsUsed == 10) 0 else 11 - game.hintsUsed,
                isGameStarted = true,
                isGameEnded = true,
                millisPassed = game.time,
                secondsPassed = (game.time / 1000).toInt(),
                borderStatus = when (game.didWin) {
                    true -> MgBorderStatus.SUCCESS
                    false -> MgBorderStatus.ERROR
                },
                shouldDisplayGuesses = true,
                            shouldDisplayLives = false,
            activeTwists = game.twists,
                hasSeenResultsDialog = true,
                isResetting = false
            )
        }

        // Apply twist transformations for displayed games
        applyTwistTransformations()
        // For a GHOSTS game the twist transformations restart the ghost loop. It is stopped at
        // once so the finished map stays static, with countries fully opaque.
        stopGhostCycle()

        // The answer is painted last so its colour overrides any other fill: highlightColor on a
        // win, notFoundColor on a loss.
        _uiState.update { currentState ->
            currentState.copy(paths = currentState.paths.map { path ->
                if (path.id == game.countryToGuess.replace(" ", "_"))
                    path.copy(fill = if (game.didWin) highlightColor else notFoundColor)
                else
                    path
            })
        }
    }

    /**
     * Restores a saved ranked session and shows its last game as finished, with both result
     * dialogs marked as seen. It returns without change when nothing is stored or the session
     * holds no games; isGameStarted stays false.
     */
    private fun retrieveRankedSession() {
        val session = rankedStatsManager.loadSessionFromLocal() ?: return
        _rankedSession.value = session
        // The session is read back through the public flow right after being assigned, so this is
        // the stored session's final game.
        val game = rankedSession.value.games.lastOrNull() ?: return
        _uiState.update { currentState ->
            currentState.copy(
                isGameStarted = false,
                isGameEnded = true,
                millisPassed = game.time,
                secondsPassed = (game.time / 1000).toInt(),
                borderStatus = when (game.didWin) {
                    true -> MgBorderStatus.SUCCESS
                    false -> MgBorderStatus.ERROR
                },
                shouldDisplayGuesses = true,
                isRankedGameRetrieved = true,
                lives = if (game.hintsUsed == 10) 0 else 11 - game.hintsUsed,
                gameForDialog = game,
                activeTwists = game.twists,
                hasSeenResultsDialog = true,
                hasSeenFinalRankedDialog = true
            )
        }

        // Apply twist transformations for displayed ranked games
        applyTwistTransformations()
        stopGhostCycle()

        // Wrong guesses are matched by path.country here, while the answer is matched by its id
        // with spaces turned into underscores.
        _uiState.update { currentState ->
            currentState.copy(paths = currentState.paths.map { path ->
                if (path.id == game.countryToGuess.replace(" ", "_"))
                    path.copy(
                        fill = if (game.didWin) highlightColor else notFoundColor
                    )
                else if (game.guesses.contains(path.country)) {
                    path.copy(fill = errorColor)
                } else {
                    path
                }
            })
        }
    }

    /**
     * Loads a quiz for the current mode in a coroutine and then resets the board, because
     * resetGame copies the answer and hints from the quiz already in the state. Callers get
     * control back before the new quiz is in place.
     */
    fun repickQuiz() {
        viewModelScope.launch {
            val quiz = pickQuiz()
            _uiState.update { currentState ->
                currentState.copy(
                    quiz = quiz
                )
            }
            resetGame()
        }
    }

    /**
     * Begins play with one hint revealed, so the first guess is scored against a single hint.
     * hintsUsed is written on the shared Game object without emitting a new state.
     */
    fun startGame() {
        _uiState.value.game.hintsUsed = 1

        // Without twists the clock starts at once. With twists the map is hidden, transformed and
        // shown again after 500 ms. startTime is taken after that wait, so the delay is not
        // counted in the player's time.
        if (_uiState.value.activeTwists.isEmpty()) {
            _uiState.update { currentState ->
                currentState.copy(
                    isGameStarted = true,
                    startTime = System.currentTimeMillis(),
                    shouldDisplayLives = true,
                    timerActive = true,
                    isResetting = false
                )
            }
        } else {
            _uiState.update { currentState ->
                currentState.copy(
                    isMapHidden = true
                )
            }
            applyTwistTransformations()

            // Add a small delay before starting the game so animations can set up properly
            viewModelScope.launch {
                delay(500) // Give animations time to stabilize
                _uiState.update { currentState ->
                    currentState.copy(
                        isGameStarted = true,
                        startTime = System.currentTimeMillis(),
                        shouldDisplayLives = true,
                        isMapHidden = false,
                        timerActive = true,
                        isResetting = false
                    )
                }
            }
        }
    }

    /**
     * Discards the current game and builds a fresh Game from the quiz now in the state, with 10
     * lives and every play and dialog flag cleared. optimalTime is redrawn each time as
     * Math.random() + 2.25 rounded to two decimals, which lands in [2.25, 3.25]; for example,
     * 0.4137 gives 2.66.
     */
    fun resetGame(
    ) {
        optimalTime = (Math.random() + 2.25).roundToTwoDecimals()
        stopGhostCycle()
        _uiState.update { currentState ->
            currentState.game = Game(gameNumber = gameNumber,
                score = 0,
                date = todayReadable,
                hintsUsed = 0,
                time = 0L,
                guesses = emptyList(),
                didWin = false,
                countryToGuess = _uiState.value.quiz.countryToGuess,
                hints = _uiState.value.quiz.hints,
                guessResults = mutableMapOf(),
                hadNegativeScore = false,
                timeDeduction = 0,
                twists = emptySet())
            // isResetting stays true until startGame or retrieveGame clears it.
            currentState.copy(
                isGameStarted = false,
                isGameEnded = false,
                displayResultsDialog = false,
                displayRankedResultsDialog = false,
                paths = originalPaths,
                lives = 10,
                shouldDisplayLives = false,
                borderStatus = MgBorderStatus.NONE,
                didPlayQuickTooltip = false,
                shouldDisplayGuesses = false,
                hasQuickPenalty = false,
                timerActive = false,
                isResetting = true,
                hasSeenResultsDialog = false,
                hasSeenFinalRankedDialog = false
            )
        }
    }

    /**
     * Starts a new ranked session. Clearing rankedGameNumbers makes pickQuiz draw three fresh
     * quizzes. The stored session is removed before setGameMode runs, because setGameMode restores
     * a session whenever rankedStatsManager.hasSavedRankedSession() reports one.
     */
    suspend fun resetRankedSession() {
        rankedGameNumbers = listOf()
        rankedStatsManager.removeSessionFromLocal()
        _rankedSession.update {
            it.copy(
                games = mutableListOf()
                , gameNumber = 1, finalScore = 0
            )
        }
        _uiState.update {
            it.copy(
                isRankedGameRetrieved = false,
                isRankedSessionSubmitted = false,
                hasCheckedFinalScore = false,
            )
        }

        setGameMode(GameMode.RANKED)
    }

    /**
     * True only in ranked mode while a session is underway: not on game 1 before it starts, and
     * not after game 3 has ended. Game 2 before its start gives true, game 1 mid-play gives true,
     * and game 3 after its end gives false.
     */
    fun shouldShowLeaveConfirmation(): Boolean {
        return gameMode.value == GameMode.RANKED && (rankedSession.value.gameNumber != 1 || _uiState.value.isGameEnded || _uiState.value.isGameStarted) && (rankedSession.value.gameNumber != 3 || !_uiState.value.isGameEnded)
    }

    /**
     * Settles a finished game. Elapsed time comes from startTime. A win pays the time deduction,
     * twist points are added whether the game was won or lost, and a negative total is clamped to
     * 0 with hadNegativeScore set. Stats then go to the mode's manager, ranked games are appended
     * to the session, and a coroutine raises dialog, ad and review flags in sequence.
     */
    private fun endGame(didWin: Boolean) {

        val millisPassed = System.currentTimeMillis() - _uiState.value.startTime
        val totalTime = (millisPassed / 1000).toInt()
        // The Int copy feeds calculateTimeDeduction and checkIfQuickPenalty, which both take
        // milliseconds as Int.
        val millisPassedAsInt = millisPassed.toInt()
        val timeDeduction = calculateTimeDeduction(millisPassedAsInt)

        // Stop ghost cycling if active
        if (_uiState.value.activeTwists.contains(Twist.GHOSTS)) {
            // Ghost fading ends with the game; stopGhostCycle also brings country paths back to
            // full opacity.
            stopGhostCycle()
        }

        _uiState.update { currentState ->
            currentState.game.apply {
                this.didWin = didWin
                time = millisPassed
                // The game records the twists active at its end, and the sum of their points is
                // added to the score on the next lines.
                this.twists = currentState.activeTwists
                this.timeDeduction = timeDeduction
                // Only wins pay the time deduction; for example, a win with a score of 5000 and a
                // deduction of 300 stands at 4700 before twist points are added.
                if (didWin) {
                    score -= timeDeduction
                }
                score += currentState.activeTwists.sumOf { it.points }
            }


            val status = when (didWin) {
                true -> MgBorderStatus.SUCCESS
                false -> MgBorderStatus.ERROR
            }
            // The result is stored as hasQuickPenalty in the new state.
            val wasQuickPenalty = checkIfQuickPenalty(millisPassedAsInt)
            currentState.copy(
                isGameStarted = false,
                isGameEnded = true,
                timerActive = false,
                shouldDisplayLives = false,
                secondsPassed = totalTime,
                millisPassed = millisPassed,
                borderStatus = status,
                didPlayQuickTooltip = true,
                hasQuickPenalty = wasQuickPenalty
            )
        }

        // Check if score is negative and adjust
        if (_uiState.value.game.score < 0) {
            // Clamping runs after the update, on the same Game object, so the stats and the ranked
            // snapshot below both see the clamped score.
            _uiState.value.game.score = 0
            _uiState.value.game.hadNegativeScore = true
        }

        // Update stats based on game mode
        when (gameMode.value) {
            // Daily and practice stats are written synchronously here, before the coroutine's
            // notification check reads gamesPlayed.
            GameMode.TODAY -> updateStats(didWin)
            GameMode.PRACTICE -> {
                updatePracticeStats(didWin)
                practiceGamesCount++
            }

            else -> {}
        }

        if (gameMode.value == GameMode.RANKED) {
            // Each ranked game is stored as its own Game, with the session position as gameNumber
            // and the clamped score. The session therefore keeps every game's result after
            // resetGame replaces the live Game.
            rankedSession.value.games.add(
                Game(
                    rankedSession.value.gameNumber,
                    _uiState.value.game.score,
                    todayReadable,
                    _uiState.value.game.hintsUsed,
                    millisPassed,
                    _uiState.value.game.guesses,
                    _uiState.value.game.didWin,
                    _uiState.value.quiz.countryToGuess,
                    _uiState.value.quiz.hints,
                    _uiState.value.game.guessResults,
                    _uiState.value.game.hadNegativeScore,
                    timeDeduction,
                    _uiState.value.activeTwists
                )
            )
            // True right after the third ranked game ends, because isGameEnded was just set.
            // finalScore is then the integer mean of the three scores, e.g. (95000 + 93000 +
            // 91000) / 3 = 93000. The finished session is saved and counted before the ranked
            // stats are updated.
            if (hasEndedRankedSession()) {
                rankedSession.value.finalScore =
                    rankedSession.value.games.sumOf { it.score } / 3
                rankedStatsManager.saveSessionToLocal(rankedSession.value)
                rankedSessionsCount++
                updateRankedStats()
            }
        }

        // Update twist stats for leaderboard
        try {
            when {
                // Ranked mode - use leaderboardViewModel
                hasEndedRankedSession() -> {
                    // Ranked games 1 and 2 match neither branch, so ranked twist stats are
                    // reported once, for the whole session, after game 3.
                    leaderboardViewModel.updateTwistStatsForRankedGames(
                        rankedSession.value.games, 
                        rankedSession.value.finalScore
                    )
                }
                // Today and Practice modes - use leaderboardViewModel
                gameMode.value == GameMode.TODAY || gameMode.value == GameMode.PRACTICE -> {
                    leaderboardViewModel.updateTwistStats(_uiState.value.game, gameMode.value)
                }
            }
        } catch (e: Exception) {
            // A failure here is only logged, so the dialog and ad sequence below is still
            // scheduled.
            Log.e("GameViewModel", "Error updating twist stats: ${e.message}", e)
        }

        // Determine if we should show interstitial ad for today's game or practice game
        val showInterstitialForTodaysGame = shouldShowAds && gameMode.value == GameMode.TODAY
        val showInterstitialForPracticeGame =
            shouldShowAds && gameMode.value == GameMode.PRACTICE && practiceGamesCount % 3 == 0 && practiceGamesCount != 0
        val showInterstitialForRankedGame =
            shouldShowAds && gameMode.value == GameMode.RANKED && rankedSessionsCount % 3 == 0 && rankedSessionsCount != 0
        // Determine if we should ask for review
        val showReview = practiceGamesCount % 3 != 0 && practiceGamesCount % 7 == 0

        // Show results dialog after 4 seconds
        viewModelScope.launch {

            // Timeline from the end of the game: the results dialog at 4 s, then the notification
            // prompt 2 s later if eligible, then the daily or practice interstitial 4 s after
            // that. The guesses appear 4 s later again, and the review flag is set last.
            delay(4.seconds)
            // A reset during the first wait, which clears isGameEnded, cancels the whole sequence.
            if (!_uiState.value.isGameEnded) return@launch

            // Show appropriate dialog based on game mode
            if (gameMode.value == GameMode.RANKED) {
                _uiState.update { currentState ->
                    currentState.copy(
                        displayRankedResultsDialog = true,
                    )
                }
            } else {
                _uiState.update { currentState ->
                    currentState.copy(
                        displayResultsDialog = true,
                    )
                }
            }
            if (shouldShowNotificationPermissionPrompt()) {
                delay(2.seconds)
                _uiState.update { currentState ->
                    currentState.copy(
                        showNotificationPermissionPrompt = true
                    )
                }
            }
            // Show interstitial ad after 4 seconds delay if enabled
            if (showInterstitialForTodaysGame || showInterstitialForPracticeGame) {
                delay(4.seconds)
                if (_uiState.value.isGameEnded) {
                    _uiState.update { currentState ->
                        currentState.copy(
                            shouldShowInterstitial = true
                        )
                    }
                }
            }
            // The ranked ad flag is raised without an extra delay.
            if (showInterstitialForRankedGame && _uiState.value.isGameEnded) {
                _uiState.update { currentState ->
                    currentState.copy(
                        shouldShowInterstitialInRanked = true
                    )
                }
            }
            // Show guesses after another 4 seconds delay
            delay(4.seconds)
            if (_uiState.value.isGameEnded) {
                _uiState.update { currentState ->
                    currentState.copy(shouldDisplayGuesses = true)
                }
            }
            // The review flag is written whether or not the game is still ended, and it is false
            // for most games.
            _uiState.update { currentState ->
                currentState.copy(
                    shouldAskForReview = showReview
                )
            }
        }
    }

    /**
     * Runs when the interstitial closes: it reopens the results dialog and shows the guesses at
     * once instead of waiting for the timed step.
     */
    fun handleInterstitialDismissed() {
        _uiState.update { currentState ->
            currentState.copy(
                displayResultsDialog = true,
                didPlayQuickTooltip = false,
                shouldDisplayGuesses = true,
                shouldShowInterstitial = false
            )
        }
    }

    /**
     * Ranked counterpart: it shows the guesses but leaves the ranked results dialog as it is.
     */
    fun handleInterstitialDismissedInRanked() {
        _uiState.update { currentState ->
            currentState.copy(
                didPlayQuickTooltip = false,
                shouldDisplayGuesses = true,
                shouldShowInterstitialInRanked = false
            )
        }
    }

    /**
     * After a review prompt, brings back the results dialog and the guesses and clears the review
     * flag.
     */
    fun handleReviewCompleted() {
        _uiState.update { currentState ->
            currentState.copy(
                displayResultsDialog = true,
                didPlayQuickTooltip = false,
                shouldDisplayGuesses = true,
                shouldAskForReview = false
            )
        }
    }

    /**
     * Decides whether to offer notifications after a daily game. gamesPlayed already includes the
     * game just recorded by updateStats, so the first finished daily game qualifies.
     */
    private fun shouldShowNotificationPermissionPrompt(): Boolean {
        // Only show in TODAY mode
        if (gameMode.value != GameMode.TODAY) return false

        // Don't show if notifications are already enabled
        if (settingsManager.notificationsEnabled) return false

        // Don't show if the permission was already requested
        if (settingsManager.hasRequestedNotificationPermission) return false

        // Don't show if already asked
        if (settingsManager.hasBeenAskedForNotifications) return false

        // Show if played at least 1 game
        return statsManager.stats.gamesPlayed >= 1
    }

    /**
     * Fills the current game with guesses and ends it as a win: random country names, with the
     * answer written into the last slot. Each guess raises hintsUsed before it is checked, so the
     * stored results grow longer guess by guess. The points calculateGuessScore returns are
     * discarded, so game.score changes only inside endGame.
     */
    fun playRandomGame() {
        val countriesToGuess =
            allCountries.keys.shuffled().take(10).toMutableList()
        countriesToGuess[countriesToGuess.lastIndex] = _uiState.value.quiz.countryToGuess
        countriesToGuess.forEach { country ->
            _uiState.value.game.hintsUsed++
            calculateGuessScore(country)
        }
        // After the loop, hintsUsed is set to 10 and lives to 0, as for a game that used every
        // hint.
        _uiState.update { currentState ->
            currentState.game.guesses = countriesToGuess
            currentState.game.hintsUsed = 10
            currentState.copy(lives = 0)
        }
        endGame(true)
    }

    /**
     * Records a finished daily game. The live Game is stamped with today's number, date, time and
     * quiz and then appended. The aggregates are recomputed from the whole list, using integer
     * division for the averages.
     */
    private fun updateStats(didWin: Boolean) {
        val stats = statsManager.stats

        _uiState.value.game.gameNumber = gameNumber
        _uiState.value.game.date = todayReadable
        _uiState.value.game.time = _uiState.value.millisPassed
        _uiState.value.game.countryToGuess = _uiState.value.quiz.countryToGuess
        _uiState.value.game.hints = _uiState.value.quiz.hints

        // The list stores the state's Game instance itself; resetGame later assigns a new Game
        // rather than changing this one.
        stats.games.add(_uiState.value.game)
        stats.gamesPlayed = stats.games.size
        stats.totalScore += _uiState.value.game.score
        stats.averageScore = stats.totalScore / stats.gamesPlayed
        stats.gamesWon = stats.games.count { it.didWin }
        // Float division, so 3 wins in 4 games gives 75.0.
        stats.winPercentage = stats.gamesWon.toFloat() / stats.gamesPlayed * 100
        stats.averageHintsUsed = stats.games.sumOf { it.hintsUsed } / stats.gamesPlayed
        stats.averageTime = stats.games.sumOf { it.time } / stats.gamesPlayed
        // With lastGamePlayed 41 and today's game 42, a win extends the streak. After a gap, a win
        // restarts it at 1, and any loss sets it to 0.
        if (didWin && stats.lastGamePlayed == gameNumber - 1) {
            stats.currentStreak++
            if (stats.currentStreak > stats.longestStreak) {
                stats.longestStreak = stats.currentStreak
            }
        } else {
            stats.currentStreak = if (didWin) 1 else 0
        }
        // Taking the maximum keeps lastGamePlayed at the newest recorded number even if an older
        // game number was just added.
        stats.lastGamePlayed = stats.games.maxOf { it.gameNumber }
        statsManager.saveStats(stats)
    }

    /**
     * Records a finished practice game, stamped with the daily game number. Unlike updateStats,
     * the counts are raised rather than recounted, and the streak relies on the wonLastGame flag
     * instead of consecutive game numbers.
     */
    private fun updatePracticeStats(didWin: Boolean) {
        val stats = practiceStatsManager.stats


        _uiState.value.game.gameNumber = gameNumber
        _uiState.value.game.date = todayReadable
        _uiState.value.game.time = _uiState.value.millisPassed
        _uiState.value.game.countryToGuess = _uiState.value.quiz.countryToGuess
        _uiState.value.game.hints = _uiState.value.quiz.hints
        stats.games.add(_uiState.value.game)
        stats.gamesPlayed++
        stats.totalScore += _uiState.value.game.score
        stats.averageScore = stats.totalScore / stats.gamesPlayed
        stats.gamesWon += if (didWin) 1 else 0
        stats.winPercentage = stats.gamesWon.toFloat() / stats.gamesPlayed * 100
        stats.averageHintsUsed = stats.games.sumOf { it.hintsUsed } / stats.gamesPlayed
        stats.averageTime = stats.games.sumOf { it.time } / stats.gamesPlayed
        // wonLastGame is only written when the streak breaks or starts, which is enough. After a
        // win it stays true; after a loss it is false until the next win sets it true again.
        if (didWin && stats.wonLastGame) {
            stats.currentStreak++
        } else {
            stats.currentStreak = if (didWin) 1 else 0
            stats.wonLastGame = didWin
        }
        if (stats.currentStreak > stats.longestStreak) {
            stats.longestStreak = stats.currentStreak
        }

        practiceStatsManager.saveStats(stats)
    }

    /**
     * Adds a finished ranked session to the ranked stats, counting the session as one played entry
     * while all three games go into games. Percentages and averages divide by sessions and then by
     * 3 to get per-game figures. For example, 4 wins over 2 sessions gives 4 / 2 × 100 / 3 ≈ 66.7,
     * and 30 hints over 2 sessions gives 30 / 2 / 3 = 5 with integer division.
     */
    private fun updateRankedStats() {
        val stats = rankedStatsManager.stats

        stats.games.addAll(rankedSession.value.games)
        stats.gamesPlayed += 1
        stats.totalScore += rankedSession.value.finalScore
        stats.averageScore = stats.totalScore / stats.gamesPlayed
        stats.gamesWon += rankedSession.value.games.count { it.didWin }
        stats.winPercentage = (stats.gamesWon.toFloat() / stats.gamesPlayed * 100) / 3
        stats.averageHintsUsed = stats.games.sumOf { it.hintsUsed } / stats.gamesPlayed / 3
        stats.averageTime = stats.games.sumOf { it.time } / stats.gamesPlayed / 3

        rankedStatsManager.saveStats(stats)
    }


    fun displayResults() {
        _uiState.update { currentState ->
            currentState.copy(displayResultsDialog = true)
        }
    }

    fun displayRankedResults() {
        _uiState.update { currentState ->
            currentState.copy(displayRankedResultsDialog = true)
        }
    }

    fun dismissResultsDialog() {
        _uiState.update { currentState ->
            currentState.copy(displayResultsDialog = false)
        }
    }

    /**
     * Closing the ranked dialog counts as seeing the results. The final-session dialog counts as
     * seen only when it is closed after game 3 has ended.
     */
    fun dismissRankedResultsDialog() {
        _uiState.update { currentState ->
            currentState.copy(
                displayRankedResultsDialog = false,
                hasSeenResultsDialog = true,
                hasSeenFinalRankedDialog = hasEndedRankedSession()
            )
        }
    }

    /**
     * Toggles one twist, with a lighter haptic when removing it than when adding it. The rebuilt
     * set keeps the order in which the twists were added, which is the order
     * applyTwistTransformations applies them.
     */
    fun toggleTwist(twist: Twist) {
        val currentTwists = _uiState.value.activeTwists.toMutableList()
        if (currentTwists.contains(twist)) {
            hapticsManager.playLight()
            currentTwists.remove(twist)
        } else {
            hapticsManager.playMedium()
            currentTwists.add(twist)
        }

        _uiState.update { currentState ->
            currentState.copy(activeTwists = currentTwists.toSet())
        }
    }

    /**
     * Rebuilds the displayed map from copies of originalPaths with every active twist applied in
     * set order, so fills painted earlier are replaced. With no twists the current paths are left
     * untouched. GHOSTS starts the ghost loop instead of changing paths, and EPHEMERAL has no path
     * effect here.
     */
    private fun applyTwistTransformations() {
        val twists = _uiState.value.activeTwists
        // Apply specific twist transformations when twists are active
        if (twists.isNotEmpty()) {
            var transformedPaths =
                originalPaths.map { path -> path.copy() }

            // Apply twist transformations
            twists.forEach { twist ->
                when (twist) {
                    Twist.FLIP -> {
                        transformedPaths = applyFlipTransformation(transformedPaths)
                    }

                    Twist.BORDERLESS -> {
                        transformedPaths = applyBorderlessTransformation(transformedPaths)
                    }

                    Twist.GHOSTS -> {
                        startGhostCycle()
                    }

                    Twist.EPHEMERAL -> {}

                    Twist.NAMELESS -> {
                        transformedPaths = applyNamelessTransformation(transformedPaths)
                    }
                }
            }

            // Update the paths in the UI state only
            _uiState.update { currentState ->
                currentState.copy(paths = transformedPaths)
            }
        }
    }

    /**
     * Mirrors every path about the point (100, 50) in one randomly chosen orientation shared by
     * the whole map. At least one axis always flips: horizontal only 25% of the time, vertical
     * only 50%, and both 25%. A horizontal flip turns x into 200 − x, so x = 30 maps to 170; a
     * vertical flip turns y into 100 − y.
     */
    private fun applyFlipTransformation(paths: List<MapGamePath>): List<MapGamePath> {
        val flipHorizontal = Random.nextBoolean()
        val flipVertical = !flipHorizontal || Random.nextBoolean()

        // Set flag to recalculate bounding boxes for the new orientation
        _uiState.update { currentState ->
            currentState.copy(shouldRecalculateBoundingBoxes = true)
        }

        // Flip every path around the same fixed pivot
        return paths.map { path ->
            val originalPath = path.path
            val newPath = Path()

            // Create transformation matrix
            val matrix = Matrix()
            // The pre-calls compose translate(100, 50) · scale · translate(−100, −50), so each
            // point is moved to the pivot, reflected, and moved back.
            matrix.setTranslate(100f, 50f)
            if (flipHorizontal) {
                matrix.preScale(-1f, 1f)
            }
            if (flipVertical) {
                matrix.preScale(1f, -1f)
            }
            matrix.preTranslate(-100f, -50f)
            
            // Transform the path data
            originalPath.transform(matrix, newPath)

            path.copy(
                path = newPath
            )
        }
    }

    fun resetBoundingBoxRecalculationFlag() {
        _uiState.update { currentState ->
            currentState.copy(shouldRecalculateBoundingBoxes = false)
        }
    }

    /**
     * Hides every label path by zeroing its fill and stroke alpha, and draws country outlines in
     * defaultColor.
     */
    private fun applyBorderlessTransformation(paths: List<MapGamePath>): List<MapGamePath> {
        return paths.map { path ->
            if (path.id.contains("label"))
                path.copy(fill = path.fill.copy(alpha = 0f), stroke = path.stroke.copy(alpha = 0f))
            else {
                path.copy(stroke = defaultColor)
            }
        }
    }

    /**
     * Hides only the label paths; countries keep their borders.
     */
    private fun applyNamelessTransformation(paths: List<MapGamePath>): List<MapGamePath> {
        return paths.map { path ->
            if (path.id.contains("label"))
                path.copy(fill = path.fill.copy(alpha = 0f), stroke = path.stroke.copy(alpha = 0f))
            else {
                path
            }
        }
    }

    /**
     * Every 3 s this plans a new round of ghosts and starts their fades. The loop ends when it is
     * cancelled or when GHOSTS leaves activeTwists.
     */
    private fun startGhostCycle() {
        ghostAnimationJob?.cancel()
        ghostAnimationJob = viewModelScope.launch {
            while (isActive && _uiState.value.activeTwists.contains(Twist.GHOSTS)) {
                toggleRandomGhosts()
                delay(3000)
            }
        }
    }

    /**
     * Plans one ghost round. Every country path gets a fade from its current alpha either to 0 (a
     * 20% chance, and only if allowed) or back to 1. Countries faded out in the last round have
     * alpha 0, fail the allowed test, and so fade back in.
     */
    private fun toggleRandomGhosts() {
        // Only visible countries that have not been guessed yet can turn into ghosts
        val allowed = uiState.value.paths.filter { path ->
            !(path.id.contains("label") || uiState.value.game.guesses.contains(path.country) || path.fill.alpha <= 0.9f)
        }
        val newGhosting = mutableMapOf<String, Triple<Long, Float, Float>>()
        for (path in _uiState.value.paths) {
            if (path.id.contains("label")) continue
            // Each allowed country has a 20% chance to fade out in this cycle
            val targetAlpha = if (allowed.any { it.id == path.id } && Random.nextDouble() < 0.2) 0f else 1f
            // Each entry holds the fade's start time, start alpha and target alpha, which
            // animateGhosts reads.
            newGhosting[path.id] = Triple(System.currentTimeMillis(), path.fill.alpha, targetAlpha)
            // Labels follow their country unless another twist already hides them
            if (!_uiState.value.activeTwists.contains(Twist.NAMELESS) && !_uiState.value.activeTwists.contains(
                    Twist.BORDERLESS
                )
            ) {
                // A label is found by the country id plus "_label", and it fades from the
                // country's alpha, not its own.
                val label = "${path.id}_label"
                if (uiState.value.paths.any { it.id == label }) {
                    newGhosting[label] = Triple(System.currentTimeMillis(), path.fill.alpha, targetAlpha)
                }
            }
        }

        _uiState.update { currentState ->
            currentState.copy(ghostingPaths = newGhosting)
        }
        // Each round launches its own animation coroutine, separate from ghostAnimationJob.
        viewModelScope.launch { animateGhosts() }
    }

    /**
     * Advances every planned fade about every 16 ms over 400 ms with quadratic ease-in-out,
     * applying the same alpha to fill and stroke. It stops when all fades reach their target or
     * GHOSTS is switched off. At t = 0.25 the eased value is 0.125, so a fade from 1 to 0 shows
     * alpha 0.875; t = 0.75 eases to 0.875, giving alpha 0.125.
     */
    private suspend fun animateGhosts() {
        var stillRunning = true
        val durationMs = 400L

        while (stillRunning && _uiState.value.activeTwists.contains(Twist.GHOSTS)) {
            stillRunning = false
            val currentTime = System.currentTimeMillis()

            fun ease(t: Float): Float {
                // quadratic ease-in-out
                return if (t < 0.5f) 2f * t * t else -1f + (4f - 2f * t) * t
            }

            val newPaths = uiState.value.paths.map { path ->
                uiState.value.ghostingPaths[path.id]?.let { (startTime, fromAlpha, toAlpha) ->
                    val t =
                        ((currentTime - startTime).toFloat() / durationMs.toFloat()).coerceIn(
                            0f,
                            1f
                        )
                    val eased = ease(t)
                    val newAlpha = fromAlpha + (toAlpha - fromAlpha) * eased
                    if (t < 1f) stillRunning = true
                    path.copy(fill = path.fill.copy(alpha = newAlpha), stroke = path.stroke.copy(alpha = newAlpha))
                } ?: path
            }

            _uiState.update { it.copy(paths = newPaths) }
            delay(16)
        }

        // The plan is cleared only when every fade has finished; an exit caused by GHOSTS being
        // switched off leaves ghostingPaths in place.
        if (!stillRunning) {
            _uiState.update { it.copy(ghostingPaths = emptyMap()) }
        }
    }

    /**
     * Cancels the cycle and brings every non-label path back to alpha 1. Labels keep their alpha,
     * so labels hidden by NAMELESS or BORDERLESS stay hidden.
     */
    private fun stopGhostCycle() {
        ghostAnimationJob?.cancel()
        ghostAnimationJob = null
        _uiState.update { currentState ->
                val restored = currentState.paths.map { path ->
                    if (!path.id.contains("label")) {
                        path.copy(fill = path.fill.copy(alpha = 1f), stroke = path.stroke.copy(alpha = 1f))
                    } else path
            }
            currentState.copy(ghostingPaths = emptyMap(), paths = restored)
        }

    }

    /**
     * Applies one guess, ignoring unknown names and repeats. The guess is scored against the hints
     * revealed so far. A correct guess also earns the unused-hints bonus and winPoints and ends
     * the game as a win. A wrong guess costs a life, reveals the next hint and flashes the border
     * for 600 ms, and the tenth wrong guess ends the game as a loss.
     */
    fun handleUserGuess(country: String) {
        if (!allCountries.keys.contains(country)) return
        else if (_uiState.value.game.guesses.contains(country)) return
        val score = calculateGuessScore(country)

        val isCorrectGuess = country == _uiState.value.quiz.countryToGuess

        val finalScore = if (isCorrectGuess) {
            score + calculateUnusedHintsScore() + winPoints
        } else {
            score
        }

        _uiState.update { currentState ->
            val idOfPath = country.replace(" ", "_")
            currentState.game.apply {
                this.score += finalScore
                guesses = guesses + country
            }
            currentState.copy(
                paths = currentState.paths.map { path ->
                    if (path.id == idOfPath)
                        path.copy(fill = if (isCorrectGuess) highlightColor else errorColor)
                    else path
                },
                lives = currentState.lives - if (isCorrectGuess) 0 else 1
            )
        }

        when {
            isCorrectGuess -> {
                hapticsManager.playHeavy()
                endGame(true)
            }

            // Lives were already reduced in the update above, so this branch catches the guess
            // that used up the last one.
            _uiState.value.lives == 0 -> {
                hapticsManager.playMedium()
                _uiState.update { currentState ->
                    currentState.copy(
                        paths = currentState.paths.map { path ->
                            if (path.country == _uiState.value.quiz.countryToGuess) {
                                // On a loss the answer's path is found by path.country and painted
                                // notFoundColor before endGame runs.
                                path.copy(fill = notFoundColor)
                            } else {
                                path
                            }
                        },
                    )
                }
                endGame(false)
            }

            else -> {
                hapticsManager.playLight()
                // hintsUsed grows only on wrong guesses that leave lives, so it reaches 10 after
                // nine wrong guesses and stops there.
                _uiState.update { currentState ->
                    currentState.apply { game.hintsUsed++ }.copy(
                        borderStatus = MgBorderStatus.ERROR,
                    )
                }
                viewModelScope.launch {
                    delay(600.milliseconds)
                    _uiState.update { currentState ->
                        currentState.copy(borderStatus = MgBorderStatus.NONE)
                    }
                }
            }

        }
    }

    /**
     * The position is advanced before repickQuiz, because pickQuiz uses rankedSession.gameNumber
     * to choose which of the session's three quizzes to load.
     */
    fun onNextRankedGame() {
        resetGame()
        _rankedSession.update { current ->
            current.copy(gameNumber = current.gameNumber + 1)
        }

        repickQuiz()
    }

    /**
     * Checks the guess against the first hintsUsed hints, never more than the quiz has, and stores
     * the true/false list in guessResults under the guess for the share grid. It returns
     * correctGuessPerHintPoints times the number of matches, or 0 for the answer. For example,
     * three hints checked with two matches return twice correctGuessPerHintPoints.
     */
    private fun calculateGuessScore(guess: String): Int {
        val hintsToCheck = minOf(_uiState.value.game.hintsUsed, _uiState.value.quiz.hints.size)
        val usedHints = _uiState.value.quiz.hints.take(hintsToCheck)
        val results = usedHints.map { checkIfHintMatchesGuess(it, guess) }.toMutableList()
        _uiState.value.game.guessResults[guess] = results
        if (guess == _uiState.value.quiz.countryToGuess) return 0
        return correctGuessPerHintPoints * results.count { it }
    }

    /**
     * Tests one hint against the guessed country's data. hint.value holds the hint's argument,
     * with a second entry for population, area and position hints. The guess must be a key of
     * allCountries, which handleUserGuess checks first.
     */
    private fun checkIfHintMatchesGuess(hint: Hint, guess: String): Boolean {
        return when (hint.type) {
            HintType.HEMISPHERE -> allCountries[guess]!!.hemispheres.contains(hint.value[0])
            HintType.REGION -> allCountries[guess]!!.region == hint.value[0]
            HintType.CONTINENT -> {
                // "Americas" matches a country listed under either North America or South America.
                if (hint.value[0] == "Americas") return allCountries[guess]!!.continents.contains("South America") || allCountries[guess]!!.continents.contains(
                    "North America"
                )
                else allCountries[guess]!!.continents.contains(hint.value[0])
            }

            HintType.FLAG_COLOR -> allCountries[guess]!!.flag_colors.contains(hint.value[0])
            HintType.FLAG_SYMBOL -> checkFlagSymbol(allCountries[guess]!!, hint.value[0])
            HintType.ORGANIZATION -> allCountries[guess]!!.organizations.contains(hint.value[0])
            HintType.OFFICIAL_LANGUAGE -> allCountries[guess]!!.languages.contains(hint.value[0])
            HintType.CURRENCY_SYMBOL -> allCountries[guess]!!.currency_symbol == hint.value[0]
            HintType.CAPITAL -> allCountries[guess]!!.capital == hint.value[0]
            HintType.CAPITAL_STARTS_WITH -> allCountries[guess]!!.capital.startsWith(hint.value[0])
            HintType.CAPITAL_NOT_LARGEST -> allCountries[guess]!!.capital_not_largest
            HintType.LANDLOCKED -> allCountries[guess]!!.landlocked
            HintType.POPULATION -> checkPopulation(
                guess,
                hint.value[0],
                hint.value[1]
            )

            HintType.BORDERS -> allCountries[guess]!!.borders.contains(hint.value[0])
            HintType.NAME_STARTS_WITH -> allCountries[guess]!!.name.startsWith(hint.value[0])
            HintType.AREA -> checkArea(
                guess,
                hint.value[0],
                hint.value[1]
            )

            HintType.POSITIONED -> checkPosition(
                guess,
                hint.value[0],
                hint.value[1]
            )
        }
    }

    /**
     * "more" and "less" compare the population strictly with the threshold that populationLevels
     * holds for the named level; any other comparison word gives false.
     */
    private fun checkPopulation(country: String, comparison: String, populationLevel: String) =
        if (comparison == "more") allCountries[country]!!.population > populationLevels[populationLevel]!!
        else if (comparison == "less") allCountries[country]!!.population < populationLevels[populationLevel]!!
        else false

    /**
     * Compares areas strictly, so equal areas fail both "larger" and "smaller"; both names must be
     * keys of allCountries.
     */
    private fun checkArea(country: String, comparison: String, otherCountry: String): Boolean {
        val areaOfCountry = allCountries[country]?.area!!
        val areaOfOtherCountry = allCountries[otherCountry]?.area!!
        return if (comparison == "larger") areaOfCountry > areaOfOtherCountry
        else if (comparison == "smaller") areaOfCountry < areaOfOtherCountry
        else false
    }

    /**
     * Reads bbox entries 0 and 1 as the x range and entries 2 and 3 as the y range, and takes each
     * box's centre. A direction holds when the centres are within maxDistForHintCheck on the other
     * axis and either the boxes are separated or the centre lies further that way; "north" tests
     * for smaller y. For boxes [10, 20, 5, 15] and [0, 8, 4, 16], both centres have y = 10 and 10
     * > 8, so the first box counts as east of the second.
     */
    private fun checkPosition(country: String, direction: String, otherCountry: String): Boolean {
        val bboxOfCountry = allCountries[country]?.bbox!!
        val bboxOfOtherCountry = allCountries[otherCountry]?.bbox!!
        val centerOfCountry = Point(
            (bboxOfCountry[0] + bboxOfCountry[1]) / 2.0,
            (bboxOfCountry[2] + bboxOfCountry[3]) / 2.0
        )
        val centerOfOtherCountry = Point(
            (bboxOfOtherCountry[0] + bboxOfOtherCountry[1]) / 2.0,
            (bboxOfOtherCountry[2] + bboxOfOtherCountry[3]) / 2.0
        )
        return when (direction) {
            "east" -> Math.abs(centerOfCountry.y - centerOfOtherCountry.y) <= maxDistForHintCheck && (bboxOfCountry[0] > bboxOfOtherCountry[1] || centerOfCountry.x > centerOfOtherCountry.x)
            "west" -> Math.abs(centerOfCountry.y - centerOfOtherCountry.y) <= maxDistForHintCheck && (bboxOfCountry[1] < bboxOfOtherCountry[0] || centerOfCountry.x < centerOfOtherCountry.x)
            "north" -> Math.abs(centerOfCountry.x - centerOfOtherCountry.x) <= maxDistForHintCheck && (bboxOfCountry[3] < bboxOfOtherCountry[2] || centerOfCountry.y < centerOfOtherCountry.y)
            "south" -> Math.abs(centerOfCountry.x - centerOfOtherCountry.x) <= maxDistForHintCheck && (bboxOfCountry[2] > bboxOfOtherCountry[3] || centerOfCountry.y > centerOfOtherCountry.y)
            else -> false
        }
    }

    /**
     * A hint containing "star" matches any flag symbol that contains "star", so the hint and the
     * flag entry need not be the same word. Other symbols need an exact entry.
     */
    private fun checkFlagSymbol(countryData: CountryInfo, symbol: String): Boolean = if (symbol.contains("star")) {
        var hasStar = false
        countryData.flag_symbols.forEach {
            if (it.contains("star")) {
                hasStar = true
                return@forEach
            }
        }
        hasStar
    } else {
        countryData.flag_symbols.contains(symbol)
    }

    /**
     * Bonus for solving with hints to spare, with h = hintsUsed and P = unusedHintPoints: P × (10
     * + 9 + … + h) plus P × (10 − h). For h = 7 that is P × 34 + P × 3 = 37P, and for h = 10 it is
     * 10P. For h above 10 the loop is skipped and only the second, negative term remains.
     */
    private fun calculateUnusedHintsScore(): Int {
        var unusedHintsScore = 0
        if (_uiState.value.game.hintsUsed <= 10) {
            for (i in 10 downTo 0) {
                unusedHintsScore += unusedHintPoints * i
                if (i == _uiState.value.game.hintsUsed) break
            }
        }
        unusedHintsScore += unusedHintPoints * (10 - _uiState.value.game.hintsUsed)
        return unusedHintsScore
    }

    /**
     * Chooses the quiz for the current mode. Practice takes a random quiz not yet recorded as
     * played and records it before returning. The daily quiz comes from the local cache, or else
     * from the Firestore document named by the game number, which is then cached. Any other mode
     * uses the ranked session's three quizzes.
     */
    private suspend fun pickQuiz(): Quiz {
        when (gameMode.value) {
            GameMode.PRACTICE -> {
                var randomIndex = practiceQuizzes.indices.random()
                if (practiceGamesManager.hasPlayedGame(randomIndex)) {
                    while (practiceGamesManager.hasPlayedGame(randomIndex)) {
                        randomIndex = practiceQuizzes.indices.random()
                    }
                }

                practiceGamesManager.savePracticeGamePlayed(randomIndex)

                return practiceQuizzes[randomIndex]
            }

            GameMode.TODAY -> {
                statsManager.loadQuizFromLocal(gameNumber)?.let { return it }

                // Call the network request only if the quiz is not stored locally
                return suspendCoroutine { continuation ->
                    // First check if network is available
                    if (networkManager.isNetworkAvailable()) {
                        // If network is available, attempt to retrieve the quiz
                        val db = Firebase.firestore

                        // Each listener resumes the suspended call once. A found document is
                        // cached and clears the offline message. A missing document resumes with
                        // NoSuchElementException, which the caller receives. A failed fetch, like
                        // the offline branch, returns an empty quiz and raises the offline message
                        // so resumeFetch can retry.
                        db.collection("quizzes").document(gameNumber.toString()).get()
                            .addOnSuccessListener { document ->
                                if (document.exists()) {
                                    val newQuiz = documentToQuiz(document)
                                    statsManager.saveQuizToLocal(newQuiz, gameNumber)

                                    // Reset offline state on successful fetch
                                    _uiState.update { currentState ->
                                        currentState.copy(shouldShowOfflineMessage = false)
                                    }

                                    continuation.resume(newQuiz)
                                } else {
                                    continuation.resumeWithException(NoSuchElementException("No such document"))
                                }
                            }.addOnFailureListener { _ ->
                                // Network error occurred even though network appears available
                                _uiState.update { currentState -> currentState.copy(shouldShowOfflineMessage = true) }
                                // The empty quiz (the state's default) stands in until resumeFetch retries.
                                continuation.resume(Quiz("", listOf()))
                            }
                    } else {
                        // Network is not available
                        _uiState.update { currentState -> currentState.copy(shouldShowOfflineMessage = true) }
                        continuation.resume(Quiz("", listOf()))
                    }
                }
            }

            else -> {
                // Three distinct quiz indices with three distinct answers are drawn once per
                // session and reused for positions 1 to 3; position 2, for example, loads
                // practiceQuizzes[rankedGameNumbers[1]].
                if (rankedGameNumbers.isEmpty()) {

                    val randomIndices = mutableListOf<Int>()
                    val uniqueCountries = mutableListOf<String>()

                    while (randomIndices.size < 3) {
                        val randomIndex = practiceQuizzes.indices.random()
                        val countryToGuess = practiceQuizzes[randomIndex].countryToGuess

                        if (!randomIndices.contains(randomIndex) && !uniqueCountries.contains(
                                countryToGuess
                            )
                        ) {
                            randomIndices.add(randomIndex)
                            uniqueCountries.add(countryToGuess)
                        }
                    }

                    rankedGameNumbers = randomIndices
                }

                return practiceQuizzes[rankedGameNumbers[rankedSession.value.gameNumber - 1]]
            }
        }


    }

    /**
     * Builds the shareable text: the game number, a time line or a game-over line, the localized
     * score, any twists, and then one row of ✅/❌ marks per guess from its hint results. A time of
     * 120 s reads "2 minutes", 75 s reads "1 minutes and 15 seconds", and 45 s reads "45 seconds".
     */
    fun generateShareData(): String {
        val shareData = StringBuilder()
        shareData.append("#MapGame $gameNumber:").append('\n')
        val seconds = _uiState.value.secondsPassed % 60
        val minutes = _uiState.value.secondsPassed / 60
        if (_uiState.value.game.didWin) {
            if (minutes > 0 && seconds == 0) {
                shareData.append("Found the country in $minutes minutes!").append('\n')
            } else if (minutes > 0) {
                shareData.append("Found the country in $minutes minutes and $seconds seconds!")
                    .append('\n')
            } else {
                shareData.append("Found the country in $seconds seconds!").append('\n')
            }
        } else {
            shareData.append("Game over...\n")
        }
        shareData.append("Score: ${getLocaleInt(_uiState.value.game.score)} \uD83D\uDC8E")
            .append('\n')
        if (_uiState.value.game.twists.isNotEmpty()) {
            shareData.append(
                "Twists: ${
                    _uiState.value.game.twists.joinToString(", ") { it.name }
                } \uD83E\uDDEA"
            )
                .append('\n')
        }
        for (guess in _uiState.value.game.guesses) {
            // A guess without stored results still adds an empty row.
            _uiState.value.game.guessResults[guess]?.forEach {
                shareData.append(if (it) "✅" else "❌")
            }
            shareData.append("\n")
        }
        shareData.append("\nhttps://share.example\n")
        return shareData.toString()
    }

    /**
     * Unknown countries give an empty string.
     */
    fun getFlagEmoji(country: String): String {
        return allCountries[country]?.flag_emoji ?: ""
    }

    /**
     * Plays the current quiz to a win after durationMillis, so endGame records roughly that time
     * when no twists delay the start.
     */
    fun finishGameForTesting(durationMillis: Int) {
        viewModelScope.launch {
            startGame()
            delay(durationMillis.toLong())
            handleUserGuess(_uiState.value.quiz.countryToGuess)
        }
    }

    /**
     * Fills the ranked session with three fixed games and a fixed final score of 90000, marks game
     * 3 as current and opens the ranked results dialog. These games carry no hints and are not
     * written to stats.
     */
    fun mockPlayRankedGames() {
        val game1 = Game(
            gameNumber = 1,
            score = 95000,
            date = todayReadable,
            hintsUsed = 10,
            time = 8000,
            guesses = listOf(
                "Germany",
                "Italy",
                "Spain",
                "Canada",
                "Australia",
                "India",
                "Mexico",
                "Russia",
                "China",
                "Egypt"
            ),
            didWin = false,
            countryToGuess = "France",
            hints = emptyList(),
            guessResults = mutableMapOf(
                "Germany" to listOf(true),
                "Italy" to listOf(false, true),
                "Spain" to listOf(false, false, true),
                "Canada" to listOf(false, false, false, true),
                "Australia" to listOf(false, false, false, false, true),
                "India" to listOf(false, false, true, false, false, true),
                "Mexico" to listOf(false, false, false, false, false, false, true),
                "Russia" to listOf(false, false, true, false, false, false, false, true),
                "China" to listOf(false, false, true, true, false, false, false, false, true),
                "Egypt" to listOf(false, false, false, false, false, false, false, false, false, true)
            ),
            hadNegativeScore = false
        )
        val game2 = Game(
            gameNumber = 2,
            score = 93000,
            date = todayReadable,
            hintsUsed = 4,
            time = 10000,
            guesses = listOf("Russia", "China", "Egypt", "Japan"),
            didWin = true,
            countryToGuess = "Japan",
            hints = emptyList(),
            guessResults = mutableMapOf(
                "Russia" to listOf(true),
                "China" to listOf(true, false),
                "Egypt" to listOf(true, false, true),
                "Japan" to listOf(true, true, false, true)
            ),
            hadNegativeScore = false
        )
        val game3 = Game(
            gameNumber = 3,
            score = 91000,
            date = todayReadable,
            hintsUsed = 7,
            time = 16000,
            guesses = listOf(
                "Germany",
                "Italy",
                "Spain",
                "Canada",
                "Australia",
                "India",
                "Mexico",
                "Brazil"
            ),
            didWin = true,
            countryToGuess = "Brazil",
            hints = emptyList(),
            guessResults = mutableMapOf(
                "Germany" to listOf(true),
                "Italy" to listOf(true, false),
                "Spain" to listOf(true, true, true),
                "Canada" to listOf(true, false, true, true),
                "Australia" to listOf(true, false, true, true, true),
                "India" to listOf(true, true, false, true, false, true),
                "Mexico" to listOf(true, true, true, true, false, false, true),
                "Brazil" to listOf(true, true, true, true, true, true, true, true)
            ),
            hadNegativeScore = false
        )
        _rankedSession.value = RankedSession(
            games = mutableListOf(game1, game2, game3),
            finalScore = 90000,
            gameNumber = 3
        )
        displayRankedResults()
    }

    /**
     * Inverted index from each hemisphere to the countries in it, so a country in two hemispheres
     * is listed under both. The getters below build the same kind of index for other attributes,
     * and each is recomputed on every call.
     */
    fun getHemispheresToCountries(): Map<String, List<String>> =
        allCountries.flatMap { (country, data) -> data.hemispheres.map { hemisphere -> hemisphere to country } }
            .groupBy({ it.first }) { it.second }

    fun getRegionsToCountries(): Map<String, List<String>> =
        allCountries.map { (country, data) -> data.region to country }
            .groupBy({ it.first }) { it.second }

    fun getContinentsToCountries(): Map<String, List<String>> =
        allCountries.flatMap { (country, data) -> data.continents.map { continent -> continent to country } }
            .groupBy({ it.first }) { it.second }

    fun getFlagColorsToCountries(): Map<String, List<String>> =
        allCountries.flatMap { (country, data) -> data.flag_colors.map { color -> color to country } }
            .groupBy({ it.first }) { it.second }

    fun getFlagSymbolsToCountries(): Map<String, List<String>> =
        allCountries.flatMap { (country, data) -> data.flag_symbols.map { symbol -> symbol to country } }
            .groupBy({ it.first }) { it.second }

    fun getOrganizationsToCountries(): Map<String, List<String>> =
        allCountries.flatMap { (country, data) -> data.organizations.map { organization -> organization to country } }
            .groupBy({ it.first }) { it.second }

    fun getLanguagesToCountries(): Map<String, List<String>> =
        allCountries.flatMap { (country, data) -> data.languages.map { language -> language to country } }
            .groupBy({ it.first }) { it.second }

    fun getCurrenciesToCountries(): Map<String, List<String>> =
        allCountries.map { (country, data) -> data.currency to country }
            .groupBy({ it.first }) { it.second }

    /**
     * When several countries share a currency, associateBy keeps the symbol of the last one.
     */
    fun getCurrencyToCurrencySymbol(): Map<String, String> = allCountries.values.associateBy(
        { it.currency },
        { it.currency_symbol })

    /**
     * Groups countries by the first character of their capital.
     */
    fun getCapitalStartsWithToCountries(): Map<String, List<String>> =
        allCountries.map { (country, data) -> data.capital.first().toString() to country }
            .groupBy({ it.first }) { it.second }

    fun getLandlockedCountries(): List<String> {
        return allCountries.filterValues { it.landlocked }.keys.toList()
    }

    fun getCapitalNotLargestCountries(): List<String> {
        return allCountries.filterValues { it.capital_not_largest }.keys.toList()
    }


    /**
     * Compares in seconds rounded to two places, so 1234 ms becomes 1.23 before the comparison
     * with superQuickThreshold.
     */
    private fun checkIfQuickPenalty(millis: Int): Boolean {
        return (millis / 1000.0).roundToTwoDecimals() < superQuickThreshold
    }

    /**
     * Ranked position 3 with the game ended means the whole session is over.
     */
    private fun hasEndedRankedSession(): Boolean {
        return gameMode.value == GameMode.RANKED && rankedSession.value.gameNumber == 3 && _uiState.value.isGameEnded
    }

    /**
     * True only before anything has happened in a ranked session: position 1, not started and not
     * ended.
     */
    fun hasNotStartedRankedSession(): Boolean {
        return gameMode.value == GameMode.RANKED && rankedSession.value.gameNumber == 1 && !_uiState.value.isGameStarted && !_uiState.value.isGameEnded
    }


    /**
     * This and the following one-line members forward to the methods above under other names.
     */
    fun guessCountry(name: String) = handleUserGuess(name)

    fun showResultsDialog() = displayResults()

    /**
     * repickQuiz resets the board once the new quiz is in place.
     */
    fun playAgain() = repickQuiz()

    fun nextRankedGame() = onNextRankedGame()

    suspend fun resetRanked() = resetRankedSession()

    /**
     * Retries a daily fetch that failed or ran offline and so left the empty quiz in place.
     */
    fun resumeFetch() {
        if (gameMode.value == GameMode.TODAY && _uiState.value.quiz.countryToGuess.isEmpty()) repickQuiz()
    }

    /**
     * Acts only when the day has changed since the stored game number was derived.
     */
    fun tryInvalidateDailiesCache() = handleResume()

    fun dismissOfflineMessage() {
        _uiState.update { it.copy(shouldShowOfflineMessage = false) }
    }

    fun dismissNotificationPrompt() {
        _uiState.update { it.copy(showNotificationPermissionPrompt = false) }
    }

    /**
     * Once the results have been seen the score is shown without animation.
     */
    fun resetScoreAnimation() {
        _uiState.update { it.copy(hasSeenResultsDialog = true) }
    }

    /**
     * Saves the session as it stands, in the store that retrieveRankedSession later loads from.
     */
    fun cacheSessionStatsForResults() = rankedStatsManager.saveSessionToLocal(rankedSession.value)

    /**
     * Only clears timerActive. startTime is unchanged, so endGame still measures from the original
     * start.
     */
    fun pauseTimer() {
        _uiState.update { it.copy(timerActive = false) }
    }

    @get:JvmName("hemispheresToCountries")
    val hemispheresToCountries get() = getHemispheresToCountries()
    @get:JvmName("continentsToCountries")
    val continentsToCountries get() = getContinentsToCountries()
    @get:JvmName("regionsToCountries")
    val regionsToCountries get() = getRegionsToCountries()
    @get:JvmName("flagColorsToCountries")
    val flagColorsToCountries get() = getFlagColorsToCountries()
    @get:JvmName("flagSymbolsToCountries")
    val flagSymbolsToCountries get() = getFlagSymbolsToCountries()
    @get:JvmName("currenciesToCountries")
    val currenciesToCountries get() = getCurrenciesToCountries()
    @get:JvmName("languagesToCountries")
    val languagesToCountries get() = getLanguagesToCountries()
    @get:JvmName("organizationsToCountries")
    val organizationsToCountries get() = getOrganizationsToCountries()
    @get:JvmName("capitalStartsWithToCountries")
    val capitalStartsWithToCountries get() = getCapitalStartsWithToCountries()
    @get:JvmName("currencyToCurrencySymbol")
    val currencyToCurrencySymbol get() = getCurrencyToCurrencySymbol()
}

/**
 * Box centre used by checkPosition.
 */
private data class Point(val x: Double, val y: Double)

/**
 * Converts a Firestore quiz document. Each hint is a one-entry map from a type name to a value,
 * and the name is upper-cased with Locale.ROOT to match HintType, so "capital" gives CAPITAL. A
 * list value becomes its strings and a single value becomes a one-item list. A missing
 * countryToGuess gives an empty string, and an unknown type name makes HintType.valueOf throw.
 */
fun documentToQuiz(document: DocumentSnapshot): Quiz {
    val countryToGuess = document.getString("countryToGuess").orEmpty()
    val hintsRaw = document.get("hints") as List<Map<String, Any>>
    val hints = hintsRaw.map { hintMap ->
        val (typeStr, value) = hintMap.entries.first()
        val hintType = HintType.valueOf(typeStr.uppercase(Locale.ROOT))
        val hintValues = when (value) {
            is List<*> -> value.map { it.toString() }
            else -> listOf(value.toString())
        }
        Hint(hintType, hintValues)
    }
    return Quiz(countryToGuess, hints)
}
