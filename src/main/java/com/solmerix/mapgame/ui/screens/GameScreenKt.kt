package com.solmerix.mapgame.ui.screens

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.confettiParty
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.AutosizeText
import com.solmerix.mapgame.ui.widgets.CountryPicker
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
import com.solmerix.mapgame.utils.findActivity
import com.solmerix.mapgame.utils.loadInterstitial
import com.solmerix.mapgame.utils.showInterstitial
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel
import com.solmerix.mapgame.viewmodel.SettingsManager
import kotlin.math.max
import kotlin.math.min
import nl.dionsegijn.konfetti.compose.KonfettiView

val appBarColor = Color(0xFF2D2D38)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameScreen(
    viewModel: GameViewModel = viewModel(),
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
    val screenWidthDp = configuration.screenWidthDp
    val isTablet = screenWidthDp >= 600 // Consider screens with width >= 600dp as tablets
    // On tablets this is 60dp × 1.3 = 78dp.
    val extraSize = (60.dp * if (isTablet) 1.3f else 1f) // Increase by 30% for tablets

    val state by viewModel.uiState.collectAsState()
    val gameMode by viewModel.gameMode.collectAsState()
    val rankedSession by viewModel.rankedSession.collectAsState()
    
    // Shared tutorials state from LeaderboardViewModel
    val leaderboardViewModel = LocalLeaderboardViewModel.current
    val showTwistNudge by leaderboardViewModel.showTwistNudge.collectAsState()
    val showTwistsAvailable by leaderboardViewModel.showTwistsAvailable.collectAsState()
    val hasUnlockedNewTwists by leaderboardViewModel.hasUnlockedNewTwists.collectAsState()
    val newUnlockedTwists by leaderboardViewModel.newUnlockedTwists.collectAsState()

    // This setting is read only when the state is first remembered, so later changes to it do not
    // reopen the dialog while this screen stays composed.
    val isFirstTimePlayer = remember { mutableStateOf(settingsManagerRef.shouldShowOnboarding) }

    // Announcement for returning users who haven't seen the text guess method yet
    val showTextGuessMethodAnnouncement = remember { 
        // A player still in onboarding never gets this announcement as well, so the two never
        // appear together.
        mutableStateOf(
            !settingsManagerRef.hasSeenTextGuessMethod && !settingsManagerRef.shouldShowOnboarding
        ) 
    }
    
    // State for bottom sheet
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val showCountryPickerBottomSheet = remember { mutableStateOf(false) }

    // Country picker input state
    var guessedCountryName = remember { mutableStateOf<String?>(null) }
    var isGuessCorrect = remember { mutableStateOf(false) }

    val initialScale = remember { mutableFloatStateOf(1f) }
    val initialOffset = remember { mutableStateOf(Offset.Zero) }
    val currentScale = remember { mutableFloatStateOf(1f) }
    val currentOffset = remember { mutableStateOf(Offset.Zero) }

    val isResetting = state.isResetting

    val transition = updateTransition(targetState = isResetting, label = "reset_transition")

    // While a reset is in progress the map springs back to the initial zoom; otherwise it eases to
    // the user's current zoom over 300 ms.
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
            // The translation is the stored offset multiplied by the matching scale, so the
            // initial and current offsets must be kept in unscaled units.
            initialOffset.value.x * initialScale.value
        } else {
            currentOffset.value.x * currentScale.value
        }
    }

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

    val board = remember { mutableStateOf("") }

    // Cached bounding boxes of the map paths
    var pathBoundingBoxes = remember { mutableStateOf<List<PathBox>>(emptyList()) }

    // Elapsed time of the current game
    val elapsedMillis by androidx.compose.runtime.rememberUpdatedState(
        if (state.timerActive) {
            // This is read only when the screen recomposes, so the shown time advances only as
            // often as something else triggers recomposition while the timer runs.
            System.currentTimeMillis() - state.startTime
        } else if (state.isGameEnded) {
            // After the game ends the stored final duration is shown, so the clock stops at the
            // finishing time instead of continuing from startTime.
            state.millisPassed
        } else {
            0L
        }
    )

    // Calculate time components from elapsedMillis
    val totalMillis = elapsedMillis
    // For example, 125432 ms gives 2 minutes, 5 seconds and 432 milliseconds.
    val minutes = totalMillis / 60000
    val seconds = (totalMillis % 60000) / 1000
    val milliseconds = totalMillis % 1000
    
    // Get adaptive dimensions
    val dimensions = adaptiveDimensions()

    fun recalculateBoundingBoxes() {
        // Taking min and max of each edge pair makes the boxes correct even if a rectangle's
        // left/right or top/bottom are reversed.
        pathBoundingBoxes.value = state.paths.map { path ->
            val rect = path.getBounds()
            PathBox(
                path = path,
                minX = min(rect.left, rect.right),
                maxX = max(rect.left, rect.right),
                minY = min(rect.top, rect.bottom),
                maxY = max(rect.top, rect.bottom)
            )
        }
    }

    // Using a LaunchedEffect to recalculate bounding boxes when needed
    LaunchedEffect(state.shouldRecalculateBoundingBoxes) {
        // The effect also restarts when the flag drops back to false, so this guard stops that
        // second run from doing the work again.
        if (state.shouldRecalculateBoundingBoxes) {
            recalculateBoundingBoxes()
            // The flag is cleared only after the new boxes are stored; clearing it first would let
            // a request be acknowledged before the boxes are ready.
            viewModel.resetBoundingBoxRecalculationFlag()
        }
    }

    // Handle back press
    val backPressedOverride: () -> Unit = { onGoBack() }
    // Back always calls onGoBack instead of the default back behaviour.
    androidx.activity.compose.BackHandler(onBack = backPressedOverride)

    // Results Dialog
    if (state.displayResultsDialog) {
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
        val navigateOverride: () -> Unit = { 
            viewModel.cacheSessionStatsForResults()
            viewModel.dismissRankedResultsDialog()
            onNavigateToFinalRankedResults()
        }
        RankedResultsDialog(
            onDismiss = dismissOverride,
            viewModel = viewModel,
            onNavigateToFinalRankedResults = navigateOverride
        )
    }

    if (state.shouldShowOfflineMessage) {
        val dismissOverride: () -> Unit = { viewModel.dismissOfflineMessage() }
        // Retry leaves the screen instead of reloading it in place.
        val retryOverride: () -> Unit = {
            onGoBack()
        }
        OfflineDialog(
            onDismiss = dismissOverride,
            onRetry = retryOverride,
            message = "Reconnect to the internet to load today's game.",
            secondaryMessage = "You can still play in Practice Mode."
        )
    }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.resumeFetch()
        // Only the daily mode tries to invalidate its cache when the screen resumes.
        if (gameMode == GameMode.Daily) {
            viewModel.tryInvalidateDailiesCache()
        }
    }

    // Load interstitial ad
    LaunchedEffect(context) {
        loadInterstitial(context)
    }

    // Handle interstitial display
    LaunchedEffect(state.shouldShowInterstitial) {
        if (state.shouldShowInterstitial) {
            // The next interstitial is loaded only after the current one is dismissed, so each one
            // is shown no more than once.
            showInterstitial(context) {
                viewModel.handleInterstitialDismissed()
                loadInterstitial(context) // Load the next interstitial
            }
        }
    }

    LaunchedEffect(state.hasSeenResultsDialog) {
        if (state.hasSeenResultsDialog) {
            // Once the results have been seen the zoom and pan go back to the initial values, so
            // the next round starts unzoomed.
            currentScale.value = initialScale.value
            currentOffset.value = initialOffset.value
        }
    }

    LaunchedEffect(state.isResetting) {
        if (state.isResetting) {
            // The current values are set to the initial ones, so when the reset ends the tween
            // target matches the place the spring settled.
            currentScale.value = initialScale.value
            currentOffset.value = initialOffset.value
        }
    }

    LaunchedEffect(state.shouldAskForReview) {
        if (state.shouldAskForReview) {
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    val reviewInfo = request.result
                    val activity = context.findActivity()
                    // handleReviewCompleted is called only if an activity is found and the flow is
                    // launched; without an activity nothing is reported back.
                    if (activity != null) {
                        val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                        flow.addOnCompleteListener { _ ->
                            viewModel.handleReviewCompleted()
                        }
                    }
                } else {
                    // There was some problem, log or handle the error code.
                    val reviewErrorCode = (request.exception as ReviewException).errorCode
                    Log.e("Review", "Error: $reviewErrorCode")
                }
            }
        }
    }

    Box {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = if (settingsManagerRef.shouldUseTextGuess) extraSize else 0.dp)
        ) {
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
                    // One heart is drawn per remaining life, and none when lives is zero.
                    repeat(state.lives) {
                        Image(
                            painter = painterResource(id = livesDrawable),
                            contentDescription = "Lives left icon",
                            modifier = Modifier.width(iconSize)
                        )
                    }
                }
                if (!settingsManagerRef.shouldHideTimer) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AutosizeText(
                            if (minutes > 0) {
                                // With the example above this shows "02:05:432"; under one minute
                                // the minutes field is dropped and it shows "05:432".
                                String.format("%02d:%02d:%03d", minutes, seconds, milliseconds)
                            } else {
                                String.format("%02d:%03d", seconds, milliseconds)
                            },
                            Modifier.padding(dimensions.baseSpacing / 4f),
                            Color.White,
                            tvcdFont,
                            dimensions.hintFontSize
                        )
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
            MGBorder(
                borderStatus = state.borderStatus,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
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
                    board = board,
                    gameMode = gameMode,
                    leaderboardViewModel = leaderboardViewModel,
                    rankedSession = rankedSession,
                    onNavigateToFinalRankedResults = onNavigateToFinalRankedResults,
                    showTwistsDrawer = showCountryPickerBottomSheet
                )
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                HintsList(
                    hints = state.quiz.hints,
                    hintsUsed = state.game.hintsUsed,
                    isGameEnded = state.isGameEnded,
                    activeTwists = state.activeTwists,
                    modifier = Modifier.padding(dimensions.baseSpacing)
                )
            }
        }
        if (settingsManagerRef.shouldUseTextGuess) {
            CountryPicker(
                viewModel,
                guessedCountryName.value,
                { name -> guessedCountryName.value = name },
                isGuessCorrect.value,
                { correct -> isGuessCorrect.value = correct },
                {
                    // The guess is sent only when a name is chosen, and then the input is cleared
                    // so the same name cannot be sent twice.
                    guessedCountryName.value?.let { name -> viewModel.guessCountry(name) }
                    guessedCountryName.value = null
                    isGuessCorrect.value = false
                },
                guessedCountryName.value != null && state.isGameStarted
            )
        }
    }

    // Confetti is composed after the main Box so it is drawn on top, and it stops once the results
    // dialog has been seen.
    if (settingsManagerRef.shouldThrowConfetti && state.isGameEnded && state.game.didWin &&
        !state.hasSeenResultsDialog
    ) {
        KonfettiView(
            modifier = Modifier.fillMaxSize(),
            parties = confettiParty
        )
    }

    if (isFirstTimePlayer.value) {
        OnboardingDialog {
            // The setting is saved before the dialog state is hidden, so onboarding does not show
            // again on a later visit.
            settingsManagerRef.shouldShowOnboarding = false
            isFirstTimePlayer.value = false
        }
    }

    if (showTextGuessMethodAnnouncement.value) {
        TextGuessAnnounceSheet(
            settingsManagerRef,
            { showTextGuessMethodAnnouncement.value = false },
            sheetState
        )
    }

    // This flag opens the twists drawer; GameMapContent receives it as showTwistsDrawer to set it,
    // and the drawer clears it when dismissed.
    if (showCountryPickerBottomSheet.value) {
        TwistsDrawer(
            state.activeTwists,
            { twist -> viewModel.toggleTwist(twist) },
            leaderboardViewModel.unlockedTwists,
            { twist -> leaderboardViewModel.getTwistUnlockProgress(twist) },
            { showCountryPickerBottomSheet.value = false }
        )
    }

    if (showTwistNudge) {
        TwistNudgeSheet { leaderboardViewModel.dismissTwistNudge() }
    }

    if (showTwistsAvailable) {
        TwistsAvailableSheet { leaderboardViewModel.dismissTwistsAvailable() }
    }

    // Both flags must hold, so an empty unlock list never opens the sheet.
    if (hasUnlockedNewTwists && newUnlockedTwists.isNotEmpty()) {
        NewTwistUnlocksSheet(newUnlockedTwists) { leaderboardViewModel.dismissNewTwistUnlocks() }
    }

    if (state.showNotificationPermissionPrompt) {
        // The sheet's callback only records that the prompt was seen; whether the sheet shows is
        // decided by the view model state.
        NotificationPermissionSheet(
            { settingsManagerRef.hasSeenNotificationPermissionPrompt = true },
            rememberModalBottomSheetState()
        )
    }
}
