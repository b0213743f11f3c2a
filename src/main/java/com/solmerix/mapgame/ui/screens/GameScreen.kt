/*
 * Builds the in-game screen. It collects the game, mode and ranked-session flows from
 * GameViewModel and the twist and tutorial flows from LeaderboardViewModel. It owns the map's zoom
 * and pan holders and hands them to GameMapContent, which passes them to the layout, gesture,
 * layer and drawing helpers. When isResetting turns true, a transition animates scale and
 * translation from the current view back to the fitted one. Effects keyed on flags in GameUiState
 * handle bounding boxes, ads, review prompts and view resets, and each dialog or sheet shows while
 * its flag is set and clears it through its view model.
 */
package com.solmerix.mapgame.ui.screens

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import com.solmerix.mapgame.AdaptiveDimensions
import com.solmerix.mapgame.GameMode
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.backgroundColor
import com.solmerix.mapgame.confettiParty
import com.solmerix.mapgame.data.RankedSession
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.AutosizeText
import com.solmerix.mapgame.ui.widgets.CountryPicker
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.ui.widgets.GameButtonSize
import com.solmerix.mapgame.ui.widgets.HintsList
import com.solmerix.mapgame.ui.widgets.MGBorder
import com.solmerix.mapgame.ui.widgets.NewTwistUnlocksSheet
import com.solmerix.mapgame.ui.widgets.NotificationPermissionSheet
import com.solmerix.mapgame.ui.widgets.OfflineDialog
import com.solmerix.mapgame.ui.widgets.RankedResultsDialog
import com.solmerix.mapgame.ui.widgets.ResultsDialog
import com.solmerix.mapgame.ui.widgets.TwistNudgeSheet
import com.solmerix.mapgame.ui.widgets.TwistsAvailableSheet
import com.solmerix.mapgame.ui.widgets.TwistsDrawer
import com.solmerix.mapgame.ui.widgets.TwistsRow
import com.solmerix.mapgame.utils.findActivity
import com.solmerix.mapgame.utils.loadInterstitial
import com.solmerix.mapgame.utils.showInterstitial
import com.solmerix.mapgame.viewmodel.GameUiState
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel
import com.solmerix.mapgame.viewmodel.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.dionsegijn.konfetti.compose.KonfettiView

/**
 * Opaque dark blue-gray color given as an ARGB literal.
 */
val appBarColor = Color(0xFF2D2D38)

/**
 * Entry point of the play screen. onGoBack is used both for the system back press and for the
 * offline dialog's try-again button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameScreen(
    viewModel: GameViewModel,
    onNavigateToStats: () -> Unit,
    onNavigateToFinalRankedResults: () -> Unit,
    onGoBack: () -> Unit,
    settingsManagerRef: SettingsManager
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val reviewManager = ReviewManagerFactory.create(context)
    // Scaling factor for tablets
    val configuration = LocalConfiguration.current
    // The tablet check uses the configuration's current width, so rotating a phone past 600dp wide
    // also counts as a tablet.
    val screenWidthDp = configuration.screenWidthDp
    val isTablet = screenWidthDp >= 600 // Consider screens with width >= 600dp as tablets
    // On a tablet this is 60dp × 1.3 = 78dp. It is used only as bottom padding that leaves room
    // for the CountryPicker when text guessing is on.
    val extraSize = (60.dp * if (isTablet) 1.3f else 1f) // Increase by 30% for tablets

    // The State object is kept as well as its delegated value, so helpers such as
    // recalculateBoundingBoxes read the newest state when they run and not a copy from this
    // composition.
    val uiStateState = viewModel.uiState.collectAsState()
    val state by uiStateState
    val gameMode by viewModel.gameMode.collectAsState()
    val rankedSession by viewModel.rankedSession.collectAsState()
    
    // Shared tutorials state from LeaderboardViewModel
    val leaderboardViewModel = LocalLeaderboardViewModel.current
    val showTwistNudge by leaderboardViewModel.showTwistNudge.collectAsState()
    val showTwistsAvailable by leaderboardViewModel.showTwistsAvailable.collectAsState()
    val hasUnlockedNewTwists by leaderboardViewModel.hasUnlockedNewTwists.collectAsState()
    val newUnlockedTwists by leaderboardViewModel.newUnlockedTwists.collectAsState()

    // Read from settings only on first composition. After that it changes only through the
    // onboarding dismiss callback, which updates the setting and this value together.
    val isFirstTimePlayer = remember { mutableStateOf(settingsManagerRef.shouldShowOnboarding) }

    // Announcement for returning users who haven't seen the text guess method yet
    val showTextGuessMethodAnnouncement = remember { 
        // Both conditions must hold, so a first-time player gets the onboarding dialog rather than
        // this announcement.
        mutableStateOf(
            !settingsManagerRef.hasSeenTextGuessMethod && !settingsManagerRef.shouldShowOnboarding
        ) 
    }
    
    // State for bottom sheet
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Set to true by the potion button in GameMapContent and back to false by the drawer's close
    // callback.
    val showTwistsDrawer = remember { mutableStateOf(false) }

    // Country picker input state
    var guessedCountryName = remember { mutableStateOf<String?>(null) }
    // Both guess holders live here and are read and written by CountryPicker through the lambdas
    // passed below. Submitting a guess resets both.
    var isGuessCorrect = remember { mutableStateOf(false) }

    // The baseline scale that fits the map to the view. onLayoutSizeChanged writes it, and the
    // reset animation returns to it.
    val initialScale = remember { mutableFloatStateOf(1f) }
    // Offsets are in map units, not pixels. The layer multiplies them by the scale when it
    // translates.
    val initialOffset = remember { mutableStateOf(Offset.Zero) }
    // The live zoom that TransformGestureHandler changes during pinch gestures.
    val currentScale = remember { mutableFloatStateOf(1f) }
    // The live pan that TransformGestureHandler changes during drag gestures.
    val currentOffset = remember { mutableStateOf(Offset.Zero) }

    val isResetting = state.isResetting

    // One transition keyed on isResetting drives the scale and both translations, so the three
    // animations start and end together.
    val transition = updateTransition(targetState = isResetting, label = "reset_transition")

    // Going into a reset, a low-bouncy spring moves toward the initial scale. Coming out, a 300ms
    // tween moves toward the current scale. graphicsLayerBlock reads these values only while
    // isResetting is true.
    val animatedScale by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessLow
                )
            } else {
                tween(
                    durationMillis = 300,
                    easing = LinearOutSlowInEasing
                )
            }
        },
        label = "scale"
    ) { isResetting ->
        if (isResetting) initialScale.value else currentScale.value
    }

    // The targets are already multiplied by the scale, so they are in pixels. graphicsLayerBlock
    // only negates them. For example, an offset x of -25 at scale 4 gives a target of -100, and
    // the layer then translates by +100 pixels.
    val animatedTranslationX by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessLow
                )
            } else {
                tween(
                    durationMillis = 300,
                    easing = LinearOutSlowInEasing
                )
            }
        },
        label = "translationX"
    ) { isResetting ->
        if (isResetting) {
            initialOffset.value.x * initialScale.value
        } else {
            currentOffset.value.x * currentScale.value
        }
    }

    // Same as the x translation, for the y axis.
    val animatedTranslationY by transition.animateFloat(
        transitionSpec = {
            if (targetState) {
                spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessLow
                )
            } else {
                tween(
                    durationMillis = 300,
                    easing = LinearOutSlowInEasing
                )
            }
        },
        label = "translationY"
    ) { isResetting ->
        if (isResetting) {
            initialOffset.value.y * initialScale.value
        } else {
            currentOffset.value.y * currentScale.value
        }
    }

    // Filled in over time by EndGameMessageAnimation in GameMapContent and shown in the game-end
    // text.
    val endGameMessage = remember { mutableStateOf("") }

    // Cached bounding boxes of the map paths
    var pathBoundingBoxes = remember { mutableStateOf<List<PathBox>>(emptyList()) }

    // Get adaptive dimensions
    val dimensions = adaptiveDimensions()

    // Using a LaunchedEffect to recalculate bounding boxes when needed
    LaunchedEffect(state.shouldRecalculateBoundingBoxes) {
        // The effect also runs on first composition and again when the flag drops back to false,
        // so the flag is checked first.
        if (state.shouldRecalculateBoundingBoxes) {
            recalculateBoundingBoxes(uiStateState, pathBoundingBoxes)
            // The flag is cleared after the work. A later request then changes the key back to
            // true, which starts the effect again.
            viewModel.resetBoundingBoxRecalculationFlag()
        }
    }

    // Handle back press
    val backPressedOverride: () -> Unit = { onGoBack() }
    // While this screen is composed, the system back press goes to onGoBack instead of the default
    // back handling.
    androidx.activity.compose.BackHandler(onBack = backPressedOverride)

    // Results Dialog
    if (state.displayResultsDialog) {
        // The score animation is reset before the dialog flag is cleared.
        val dismissOverride: () -> Unit = { 
            viewModel.resetScoreAnimation()
            viewModel.dismissResultsDialog() 
        }
        ResultsDialog(dismissOverride, viewModel, onNavigateToStats)
    }

    // Ranked Results Dialog
    if (state.displayRankedResultsDialog) {
        val dismissOverride: () -> Unit = { 
            viewModel.resetScoreAnimation()
            viewModel.dismissRankedResultsDialog() 
        }
        // Session stats are cached first, then the dialog is dismissed, then navigation happens.
        // The cache is therefore filled before the final results screen is reached.
        val navigateOverride: () -> Unit = { 
            viewModel.cacheSessionStatsForResults()
            viewModel.dismissRankedResultsDialog()
            onNavigateToFinalRankedResults()
        }
        RankedResultsDialog(
            onDismissRequest = dismissOverride,
            viewModel = viewModel,
            onNavigateToFinalResults = navigateOverride
        )
    }

    if (state.shouldShowOfflineMessage) {
        val dismissOverride: () -> Unit = { viewModel.dismissOfflineMessage() }
        // Try again only leaves the screen through onGoBack. No fetch is retried here.
        val retryOverride: () -> Unit = {
            onGoBack()
        }
        OfflineDialog(
            onDismissRequest = dismissOverride,
            onTryAgain = retryOverride,
            firstMessage = "Reconnect to the internet to load today's game.",
            secondMessage = "You can still play in Practice Mode."
        )
    }

    // Runs on every resume. A fetch resumes in any mode, and the dailies cache check happens only
    // in TODAY mode.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.resumeFetch()
        if (gameMode == GameMode.TODAY) {
            viewModel.tryInvalidateDailiesCache()
        }
    }

    // Load interstitial ad
    LaunchedEffect(context) {
        // Keyed on context, so one ad is loaded when the screen enters composition and again only
        // if the context changes.
        loadInterstitial(context)
    }

    // Handle interstitial display (daily and practice games, or every third ranked session)
    LaunchedEffect(state.shouldShowInterstitial, state.shouldShowInterstitialInRanked) {
        // The effect restarts when either flag changes. Inside the close callback, state is read
        // again, so the handler is chosen from the flags as they are when the ad closes. The next
        // ad is then loaded.
        if (state.shouldShowInterstitial || state.shouldShowInterstitialInRanked) {
            showInterstitial(context) {
                if (state.shouldShowInterstitial) viewModel.handleInterstitialDismissed()
                else viewModel.handleInterstitialDismissedInRanked()
                loadInterstitial(context) // Load the next interstitial
            }
        }
    }

    LaunchedEffect(state.hasSeenResultsDialog) {
        if (state.hasSeenResultsDialog) {
            // Moving the live view back to the fitted baseline when the results dialog has been
            // seen returns the map to its starting framing.
            currentScale.value = initialScale.value
            currentOffset.value = initialOffset.value
        }
    }

    LaunchedEffect(state.isResetting) {
        if (state.isResetting) {
            // Copying the initial values into the current ones at the start of a reset means that
            // when isResetting ends and the layer switches back to the current values, it lands on
            // the same view with no jump.
            currentScale.value = initialScale.value
            currentOffset.value = initialOffset.value
        }
    }

    LaunchedEffect(state.shouldAskForReview) {
        if (state.shouldAskForReview) {
            // First the review info is requested. The review flow is launched with it only if the
            // request succeeds and an activity can be found.
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    val reviewInfo = request.result
                    val activity = context.findActivity()
                    if (activity != null) {
                        // handleReviewCompleted runs whenever the launched flow completes,
                        // whatever its outcome. If no activity is found, it is not called.
                        val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                        flow.addOnCompleteListener { _ ->
                            viewModel.handleReviewCompleted()
                        }
                    }
                } else {
                    // There was some problem, log or handle the error code.
                    val reviewErrorCode = (request.exception as ReviewException).errorCode
                    // A failed request is only logged with its error code. The shouldAskForReview
                    // flag is not changed here.
                    Log.e("Review", "Error: $reviewErrorCode")
                }
            }
        }
    }

    // This outer Box stacks the CountryPicker over the bottom of the main column.
    Box {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = if (settingsManagerRef.shouldUseTextGuess) extraSize else 0.dp)
        ) {
            // Written by onLayoutSizeChanged with the canvas size in pixels.
            val mapSize = remember { mutableStateOf(IntSize.Zero) }
            val iconSize = dimensions.gameIconSize
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dimensions.baseSpacing),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(dimensions.baseSpacing / 4f),
                    verticalAlignment = Alignment.Top
                ) {
                    val livesDrawable = R.drawable.heart
                    // One heart is drawn per remaining life. With zero lives the row is empty but
                    // still takes its place in the layout.
                    repeat(state.lives) {
                        Image(
                            painter = painterResource(id = livesDrawable),
                            contentDescription = "Lives left icon",
                            modifier = Modifier.width(iconSize)
                        )
                    }
                }
                // When the timer is hidden, GameTimerText is not composed, so its per-frame loop
                // does not run.
                if (!settingsManagerRef.shouldHideTimer) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        GameTimerText(state, dimensions)
                        Icon(
                            painter = painterResource(id = R.drawable.timer),
                            contentDescription = "Timer icon",
                            tint = Color.White,
                            modifier = Modifier
                                .width(iconSize)
                                .padding(horizontal = dimensions.baseSpacing / 8f)
                        )
                    }
                }
            }
            // The map border and the hints Box both have weight 1f, so they split the height left
            // after the top row equally.
            MGBorder(
                status = state.borderStatus,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // All the state holders are passed in, so gestures and layout changes inside the
                // map write straight into this screen's state.
                GameMapContent(
                    state = state,
                    animatedScale = animatedScale,
                    animatedTranslationX = animatedTranslationX,
                    animatedTranslationY = animatedTranslationY,
                    coroutineScope = coroutineScope,
                    viewModel = viewModel,
                    dimensions = dimensions,
                    columnScope = this@Column,
                    mapSize = mapSize,
                    currentScale = currentScale,
                    initialScale = initialScale,
                    currentOffset = currentOffset,
                    initialOffset = initialOffset,
                    pathBoundingBoxes = pathBoundingBoxes,
                    endGameMessage = endGameMessage,
                    gameMode = gameMode,
                    leaderboardViewModel = leaderboardViewModel,
                    rankedSession = rankedSession,
                    onNavigateToFinalRankedResults = onNavigateToFinalRankedResults,
                    showTwistsDrawer = showTwistsDrawer
                )
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Hints are shown up to hintsUsed. Once the game has ended, revealMode is set.
                HintsList(
                    hints = state.quiz.hints,
                    shownCount = state.game.hintsUsed,
                    revealMode = state.isGameEnded,
                    activeTwists = state.activeTwists,
                    modifier = Modifier.padding(dimensions.baseSpacing)
                )
            }
        }
        if (settingsManagerRef.shouldUseTextGuess) {
            // Arguments in order: the view model, the chosen name and its setter, the correctness
            // flag and its setter, the submit action, and whether submitting is enabled.
            CountryPicker(
                viewModel,
                guessedCountryName.value,
                { name -> guessedCountryName.value = name },
                isGuessCorrect.value,
                { correct -> isGuessCorrect.value = correct },
                {
                    // The name is sent only if one is set. Both holders are cleared either way, so
                    // the picker starts empty for the next guess.
                    guessedCountryName.value?.let { name -> viewModel.guessCountry(name) }
                    guessedCountryName.value = null
                    isGuessCorrect.value = false
                },
                guessedCountryName.value != null && state.isGameStarted
            )
        }
    }

    // Confetti shows only after a win and only until the results dialog has been seen.
    if (settingsManagerRef.shouldThrowConfetti && state.isGameEnded && state.game.didWin &&
        !state.hasSeenResultsDialog
    ) {
        KonfettiView(
            modifier = Modifier.fillMaxSize(),
            parties = confettiParty
        )
    }

    if (isFirstTimePlayer.value) {
        // The dismiss callback updates the stored setting and the local flag, so the dialog closes
        // now and does not return on later visits.
        OnboardingDialog {
            settingsManagerRef.shouldShowOnboarding = false
            isFirstTimePlayer.value = false
        }
    }

    if (showTextGuessMethodAnnouncement.value) {
        // This sheet uses the sheetState created above, which skips the partially expanded state.
        TextGuessAnnounceSheet(
            settingsManagerRef,
            { showTextGuessMethodAnnouncement.value = false },
            sheetState
        )
    }

    if (showTwistsDrawer.value) {
        // Toggling a twist goes to the game view model, while unlock data and progress come from
        // the leaderboard view model. The potion button pauses the timer before opening this
        // drawer.
        TwistsDrawer(
            state.activeTwists,
            { twist -> viewModel.toggleTwist(twist) },
            leaderboardViewModel.unlockedTwists,
            { twist -> leaderboardViewModel.getTwistUnlockProgress(twist) },
            { showTwistsDrawer.value = false }
        )
    }

    // Each tutorial sheet below shows while its leaderboard flow is true and is cleared through
    // that view model's dismiss call.
    if (showTwistNudge) {
        TwistNudgeSheet { leaderboardViewModel.dismissTwistNudge() }
    }

    if (showTwistsAvailable) {
        TwistsAvailableSheet { leaderboardViewModel.dismissTwistsAvailable() }
    }

    // Shown only when the flag is set and there is at least one twist to list.
    if (hasUnlockedNewTwists && newUnlockedTwists.isNotEmpty()) {
        NewTwistUnlocksSheet(newUnlockedTwists) { leaderboardViewModel.dismissNewTwistUnlocks() }
    }

    if (state.showNotificationPermissionPrompt) {
        // The sheet's callback records that the prompt was seen and clears the view model flag
        // that decides whether the sheet shows.
        NotificationPermissionSheet(
            { onNotificationPromptDismiss(settingsManagerRef, viewModel) },
            rememberModalBottomSheetState()
        )
    }
}

/**
 * The shown game time. While the timer runs it ticks every frame here alone, so the rest of the
 * game screen does not recompose with it.
 */
@Composable
private fun GameTimerText(state: GameUiState, dimensions: AdaptiveDimensions) {
    // Current time, advanced every frame while the timer runs, so the shown time below ticks
    var timerNow by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on timerActive: the ticking stops when the effect restarts with the timer stopped.
    LaunchedEffect(state.timerActive) {
        // withFrameMillis suspends until the next frame, so the loop updates once per frame rather
        // than spinning. It ends only when the effect is cancelled.
        if (state.timerActive) while (true) withFrameMillis { timerNow = System.currentTimeMillis() }
    }

    // Elapsed time of the current game
    val elapsedMillis by androidx.compose.runtime.rememberUpdatedState(
        if (state.timerActive) {
            // timerNow changes every frame while the timer runs, so reading it here recomposes
            // this text and the shown time advances.
            (timerNow - state.startTime).coerceAtLeast(0L)
        } else if (state.isGameEnded) {
            // Once the game ends, the stored duration is shown instead of a live value. Before a
            // game starts, neither branch applies and the time reads zero.
            state.millisPassed
        } else {
            0L
        }
    )

    // Calculate time components from elapsedMillis
    // For example, 125432 ms gives 2 minutes, 5 seconds and 432 milliseconds.
    val minutes = elapsedMillis / 60000
    // Dividing by 1000 keeps only whole seconds. The remainder from the line below supplies the
    // milliseconds.
    val seconds = (elapsedMillis % 60000) / 1000
    val milliseconds = elapsedMillis % 1000

    AutosizeText(
        if (minutes > 0) {
            // With the earlier example, this gives "02:05:432". The %02d width is a minimum, so
            // 100 minutes or more print with three digits.
            String.format("%02d:%02d:%03d", minutes, seconds, milliseconds)
        } else {
            // Under one minute the minutes field is left out. For example, 5432 ms shows as
            // "05:432".
            String.format("%02d:%03d", seconds, milliseconds)
        },
        Modifier.padding(dimensions.baseSpacing / 4f),
        Color.White,
        tvcdFont,
        dimensions.hintFontSize
    )
}

/**
 * Builds the map area as one Box of stacked layers, drawn in order: the canvas, the start overlay,
 * the end-of-game buttons, the potion button, the active twists, the end text, and last the
 * hidden-map overlay on top.
 */
@Composable
fun GameMapContent(
    state: GameUiState,
    animatedScale: Float,
    animatedTranslationX: Float,
    animatedTranslationY: Float,
    coroutineScope: CoroutineScope,
    viewModel: GameViewModel,
    dimensions: AdaptiveDimensions,
    columnScope: ColumnScope,
    mapSize: MutableState<IntSize>,
    currentScale: MutableFloatState,
    initialScale: MutableFloatState,
    currentOffset: MutableState<Offset>,
    initialOffset: MutableState<Offset>,
    pathBoundingBoxes: MutableState<List<PathBox>>,
    endGameMessage: MutableState<String>,
    gameMode: GameMode,
    leaderboardViewModel: LeaderboardViewModel,
    rankedSession: RankedSession,
    onNavigateToFinalRankedResults: () -> Unit,
    showTwistsDrawer: MutableState<Boolean>
) {
    // The map helpers and gesture handlers read these holders, so they always see the latest values
    val uiStateState = viewModel.uiState.collectAsState()
    // The ranked session and mode are also kept as State holders, so the final-results action and
    // the potion check read values as they are when they run.
    val rankedSessionState = viewModel.rankedSession.collectAsState()
    val gameModeState = viewModel.gameMode.collectAsState()
    val animatedScaleState = rememberUpdatedState(animatedScale)
    val animatedTranslationXState = rememberUpdatedState(animatedTranslationX)
    val animatedTranslationYState = rememberUpdatedState(animatedTranslationY)

    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            // 1. Map canvas with size, gesture and transform handling
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .background(backgroundColor)
                    .onSizeChanged { size ->
                        onLayoutSizeChanged(
                            viewport = mapSize,
                            scale = currentScale,
                            baseScale = initialScale,
                            offset = currentOffset,
                            panOffset = initialOffset,
                            uiState = uiStateState,
                            boxes = pathBoundingBoxes,
                            size = size
                        )
                    }
                    .pointerInput(Unit) {
                        // Keyed on Unit, so this gesture block starts once and is not restarted
                        // when state changes on recomposition.
                        with(TransformGestureHandler(uiStateState, currentScale, currentOffset)) { invoke() }
                    }
                    .graphicsLayer {
                        // Modifier order matters here. clipToBounds comes before the layer, so
                        // zoomed drawing is clipped to the canvas. The transform gesture comes
                        // before the layer, so it sees untransformed view coordinates.
                        graphicsLayerBlock(
                            uiState = uiStateState,
                            resetScaleState = animatedScaleState,
                            scale = currentScale,
                            resetX = animatedTranslationXState,
                            offset = currentOffset,
                            resetY = animatedTranslationYState,
                            layer = this
                        )
                    }
                    .pointerInput(Unit) {
                        // This handler comes after graphicsLayer, so pointer positions arrive in
                        // the layer's own coordinates with the zoom and pan undone. That is the
                        // same space as the path bounds it checks against.
                        with(TapGestureHandler(coroutineScope, uiStateState, viewModel, pathBoundingBoxes)) { invoke() }
                    }
            ) {
                // Paths are drawn in map units. The graphicsLayer above scales and moves them into
                // view.
                drawPaths(
                    uiState = uiStateState,
                    drawScope = this
                )
            }

            // 2. Start Button
            if (!state.isGameStarted && !state.isGameEnded) {
                // A near-black layer at 70% opacity dims the map until the game starts.
                Box(modifier = Modifier.fillMaxSize().alpha(0.7f).background(Color(0xFF111111)))
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Only the START GAME button takes clicks here, because the dimming Box has no
                    // click handling of its own.
                    GameButton(
                        text = "START GAME",
                        modifier = Modifier.align(Alignment.Center),
                        onClick = { viewModel.startGame() }
                    )
                }
            }

            // Keyed on isGameEnded, so the text is typed once when a game ends. It is cleared when
            // the next game starts, and it is only shown while isGameEnded is true.
            LaunchedEffect(state.isGameEnded) {
                EndGameMessageAnimation(uiStateState, endGameMessage)()
            }

            if (state.hasSeenResultsDialog) {
                // In TODAY mode, only a RESULTS button is offered after the results dialog has
                // been seen.
                if (gameMode == GameMode.TODAY) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        GameButton(
                            text = "RESULTS",
                            modifier = Modifier.align(Alignment.TopCenter),
                            onClick = { viewModel.showResultsDialog() }
                        )
                    }
                }
            }
            if (state.hasSeenResultsDialog) {
                // In PRACTICE mode, PLAY AGAIN appears next to RESULTS.
                if (gameMode == GameMode.PRACTICE) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        Row(modifier = Modifier.align(Alignment.TopCenter), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            GameButton(
                                text = "RESULTS",
                                onClick = { viewModel.showResultsDialog() }
                            )
                            Spacer(Modifier.width(dimensions.baseSpacing * 1.5f))

                            GameButton(
                                text = "PLAY AGAIN",
                                onClick = { viewModel.playAgain() }
                            )
                        }
                    }
                }
            }


            // 3. Ranked end-of-game options
            if (state.hasSeenResultsDialog) {
                if (gameMode == GameMode.RANKED) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        Row(modifier = Modifier.align(Alignment.TopCenter), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                            // RESULTS shows until the final ranked dialog has been seen, and FINAL
                            // RESULTS with PLAY AGAIN shows after it. The spacers stay even when
                            // the buttons around them are left out.
                            if (!state.hasSeenFinalRankedDialog) {
                                GameButton(
                                    text = "RESULTS",
                                    size = GameButtonSize.SMALL,
                                    onClick = { onShowRankedResults(viewModel) }
                                )
                            }
                            Spacer(Modifier.width(dimensions.baseSpacing * 1.5f))
                            // NEXT GAME appears only while gameNumber is below 3. It shows after
                            // games 1 and 2 but not after game 3.
                            if (rankedSession.gameNumber < 3) {
                                GameButton(
                                    text = "NEXT GAME",
                                    size = GameButtonSize.SMALL,
                                    onClick = { viewModel.nextRankedGame() }
                                )
                            }
                            Spacer(Modifier.width(dimensions.baseSpacing * 1.5f))
                            if (state.hasSeenFinalRankedDialog) {
                                GameButton(
                                    text = "FINAL RESULTS",
                                    size = GameButtonSize.SMALL,
                                    onClick = {
                                        // Navigation runs only after the final score check returns.
                                        // If the check throws, navigation is skipped.
                                        onRankedLaunch(coroutineScope, leaderboardViewModel, onNavigateToFinalRankedResults, uiStateState, rankedSessionState)
                                    }
                                )
                                Spacer(Modifier.width(dimensions.baseSpacing * 1.5f))
                                GameButton(
                                    text = "PLAY AGAIN",
                                    size = GameButtonSize.SMALL,
                                    onClick = {
                                        coroutineScope.launch { viewModel.resetRanked() }
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // 4. Potions
            if (shouldShowPotionButton(leaderboardViewModel, viewModel, uiStateState, gameModeState)) {
                Box(modifier = Modifier.fillMaxSize().padding(end = dimensions.baseSpacing, bottom = dimensions.baseSpacing * 2f), contentAlignment = Alignment.BottomEnd) {
                    // The timer is paused before the drawer opens.
                    PotionButton(
                        onClick = {
                            viewModel.pauseTimer()
                            showTwistsDrawer.value = true
                        }
                    )
                }
            }

            // 5. Twists Display (Left side)
            if (state.activeTwists.isNotEmpty()) {
                Box(modifier = Modifier
                    .fillMaxSize()
                    .padding(start = dimensions.baseSpacing, bottom = dimensions.baseSpacing * 2f),
                    contentAlignment = Alignment.BottomStart) {
                    TwistsRow(
                        twists = state.activeTwists,
                        iconSize = dimensions.gameIconSize * 1.5f,
                        spacing = dimensions.baseSpacing / 2f
                    )
                }
            }

            // 6. Game End UI
            if (state.isGameEnded) {
                Box(modifier = Modifier.fillMaxSize().padding(bottom = dimensions.baseSpacing * 3f), contentAlignment = Alignment.TopStart) {
                    Text(
                        text = endGameMessage.value,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        color = Color.White,
                        fontFamily = tvcdFont,
                        fontSize = if (state.game.didWin) 40.sp else 30.sp
                    )
                }
                if (gameMode == GameMode.TODAY) {
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .padding(top = dimensions.baseSpacing)
                            .padding(end = dimensions.baseSpacing),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The daily game number is shown only in TODAY mode after the game ends.
                        Text(
                            text = "MapGame #${viewModel.gameNumber}",
                            fontFamily = tvcdFont,
                            fontSize = 10.sp,
                            color = Color.White,
                            modifier = Modifier.align(Alignment.TopEnd)
                        )
                    }
                }
            }

            // 7. Hidden map overlay
            androidx.compose.animation.AnimatedVisibility(
                visible = state.isMapHidden,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The loading image covers the whole map while isMapHidden is true, and fades in
                // and out.
                loadingIndicator(dimensions = dimensions)
            }
        }
    }
}
