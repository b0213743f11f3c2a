/*
 * Shows the player's stats on three swipeable pages (daily, practice, ranked) under a tab row, and
 * runs the flow for importing stats. An import starts in one of two ways: a non-empty idToImport
 * from the caller, or a code passed up by the daily page's onImport callback. Either way it opens
 * ConfirmImportDialog, and confirming launches runTransferImport on the screen's coroutine scope
 * with the screen's state holders. Those flags then decide whether ImportSuccessSheet with
 * confetti, ImportFailureSheet or an error Toast is shown. All flags live in remember, so they
 * survive recomposition but are lost when the screen leaves composition.
 */
package com.solmerix.mapgame.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.confettiParty
import com.solmerix.mapgame.ui.theme.boldFont
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.viewmodel.PracticeStatsManager
import com.solmerix.mapgame.viewmodel.RankedStatsManager
import com.solmerix.mapgame.viewmodel.StatsManager
import com.solmerix.mapgame.viewmodel.TransferStatsManager
import kotlinx.coroutines.launch
import nl.dionsegijn.konfetti.compose.KonfettiView

/**
 * initialPage picks the first page shown: 0 is daily, 1 is practice and 2 is ranked, matching tabs
 * and the when in the pager. onStatsBack and onRankedBack are passed on as the history actions of
 * the daily and ranked pages. A null or empty idToImport both mean no import is pending on entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatsScreenWithTabs(
    statsManagerRef: StatsManager,
    practiceStatsManagerRef: PracticeStatsManager,
    rankedStatsManagerRef: RankedStatsManager,
    transferStatsManagerRef: TransferStatsManager,
    onStatsBack: () -> Unit = {},
    onRankedBack: () -> Unit = {},
    initialPage: Int = 0,
    idToImport: String? = "",
) {
    // The page count of 3 must match tabs.size and the branches of the when in the pager, so
    // adding a page means changing all three. rememberPagerState uses initialPage only on first
    // composition, so a later change of the argument does not move the pager.
    val pagerState = rememberPagerState(initialPage) { 3 }
    // One SheetState is shared by the success sheet and the failure sheet.
    val sheetState = rememberModalBottomSheetState()
    val coroutineScope = rememberCoroutineScope()
    val showSuccessSheet = remember { mutableStateOf(false) }
    val showFailureSheet = remember { mutableStateOf(false) }
    // Starts true when a non-empty idToImport arrives, so the dialog appears on the first frame
    // instead of waiting for the effect below.
    val showConfirmImportDialog = remember { mutableStateOf(!idToImport.isNullOrEmpty()) }
    // Holds a code from the daily page's onImport. It stays empty for an import that comes from
    // idToImport, and dismissing clears it so a cancelled code is not reused.
    val importCode = remember { mutableStateOf("") }
    val tabs = listOf("DAILY", "PRACTICE", "RANKED")
    val dimensions = adaptiveDimensions()

    // Reopens the dialog whenever idToImport changes to a new non-empty value, for example from ""
    // to "abc". A dismissed dialog does not return for the same id because the key has not
    // changed.
    LaunchedEffect(idToImport) {
        if (idToImport?.isNotEmpty() == true) {
            showConfirmImportDialog.value = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(dimensions.baseSpacing)
    ) {
        // The highlighted tab follows pagerState.currentPage, so swiping the pager moves the
        // highlight too. A tap scrolls the pager through a coroutine, because animateScrollToPage
        // suspends.
        TabRow(selectedTabIndex = pagerState.currentPage) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = {
                        coroutineScope.launch { pagerState.animateScrollToPage(index) }
                    },
                    text = {
                        Text(
                            title,
                            color = if (pagerState.currentPage == index)
                                MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                            fontSize = dimensions.tabFontSize,
                            fontFamily = tvcdFont
                        )
                    }
                )
            }
        }

        // Fixed gap between the tab row and the pager, sized by the adaptive base spacing.
        Box(modifier = Modifier.height(dimensions.baseSpacing))

        // weight(1f) gives the pager the height left in the Column after the tab row and the gap.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f)
        ) { page ->
            when (page) {
                // onImport stores the code before it opens the dialog, so the confirm path gets
                // the code that was just entered.
                0 -> StatsScreen(
                    statsManagerRef = statsManagerRef,
                    transferStatsManager = transferStatsManagerRef,
                    onGameHistory = onStatsBack,
                    onImport = { code ->
                        importCode.value = code
                        showConfirmImportDialog.value = true
                    }
                )

                1 -> PracticeStatsScreen(statsManagerRef = practiceStatsManagerRef)
                2 -> RankedStatsScreen(statsManagerRef = rankedStatsManagerRef, onHistoryClick = onRankedBack)
            }
        }

        // Confetti is tied to the same flag as the success sheet, so dismissing the sheet also
        // stops the confetti.
        if (showSuccessSheet.value) {
            KonfettiView(
                parties = confettiParty,
                modifier = Modifier.fillMaxSize()
            )
        }

        if (showSuccessSheet.value) {
            ImportSuccessSheet(
                onDismissRequest = { showSuccessSheet.value = false },
                sheetState = sheetState
            )
        }

        if (showFailureSheet.value) {
            ImportFailureSheet(
                onDismissRequest = { showFailureSheet.value = false },
                sheetState = sheetState
            )
        }

        // Everything remembered inside this block, including importError, is dropped when the
        // dialog closes, so each opening starts with no pending error.
        if (showConfirmImportDialog.value) {
            val importError = remember { mutableStateOf<ImportError?>(null) }
            val context = LocalContext.current

            // Show a pending import error once, then clear it
            LaunchedEffect(importError.value) {
                // The effect is keyed on the error itself. Resetting it to null reruns the effect,
                // which then does nothing, and a later non-null error changes the key again and
                // shows a new Toast.
                val error = importError.value
                if (error != null) {
                    Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
                    importError.value = null
                }
            }

            // IMPORT never calls onDismissRequest. Only dismissing closes the dialog from here and
            // clears importCode.
            ConfirmImportDialog(
                onConfirmImport = {
                    coroutineScope.launch {
                        // The state holders are passed instead of their current values, so
                        // runTransferImport can read and set them from the coroutine after this
                        // composition has finished.
                        runTransferImport(
                            transferStatsManager = transferStatsManagerRef,
                            codeToImport = importCode,
                            idToImport = idToImport,
                            showConfirmImportDialog = showConfirmImportDialog,
                            showImportSuccessSheet = showSuccessSheet,
                            showImportFailureSheet = showFailureSheet,
                            errorType = importError,
                        )
                    }
                },
                onDismissRequest = {
                    showConfirmImportDialog.value = false
                    importCode.value = ""
                },
            )
        }
    }
}

/**
 * Asks the player to confirm merging imported stats with their current stats. Back press, a tap
 * outside the card and CANCEL all go through onDismissRequest. IMPORT only calls onConfirmImport
 * and leaves closing the dialog to the caller.
 */
@Composable
fun ConfirmImportDialog(
    onConfirmImport: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    Dialog(onDismissRequest = onDismissRequest) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "\uD83D\uDC4D Stats data found!",
                    fontSize = 20.sp,
                    fontFamily = boldFont,
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Your current stats and game history will be merged with the imported data.",
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Do you want to continue?",
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // CANCEL comes first and IMPORT second, with a fixed 16 dp gap between them.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedGameButton(
                        text = "CANCEL",
                        onClick = { onDismissRequest() }
                    )

                    Spacer(modifier = Modifier.width(16.dp))

                    GameButton(
                        text = "IMPORT",
                        onClick = { onConfirmImport() }
                    )
                }
            }
        }
    }
}

/**
 * Shown after a successful import. Swiping it down or tapping the scrim calls onDismissRequest,
 * which in StatsScreenWithTabs clears the flag that also drives the confetti. The caller owns the
 * sheetState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportSuccessSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
) {
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "🎉 Stats data imported!",
                fontSize = 20.sp,
                fontFamily = boldFont
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "You can now continue playing MapGame from the app.",
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Keep on playing and improving your stats!",
                fontSize = 20.sp,
                fontFamily = boldFont,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * The failure version of ImportSuccessSheet, with the same dismissal path and the same
 * caller-owned sheetState. It shows fixed text and takes no error detail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportFailureSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
) {
    // Keeps the same layout and spacing as the success sheet, so either result shows in the same
    // slot.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "👎 Stats data import failed!",
                fontSize = 20.sp,
                fontFamily = boldFont
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Something went wrong while importing your stats data.",
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Please contact me at help@support.example for help.",
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
