/*
 * Shows the player's statistics as a scrolling grid of tappable boxes above a fixed button column,
 * and drives three bottom sheets from local Compose state. Tapping a box stores its label in
 * selectedStat and opens StatExplanationSheet, which uses that same label to look up the
 * explanation text. Export runs runExport in a coroutine and passes setter lambdas for the link,
 * code, readiness and visibility; the export sheet shows only once both visibility and readiness
 * are true. Import opens a sheet whose entered code goes to onImport before the sheet closes, and
 * Share sends generated text through the system chooser.
 */
package com.solmerix.mapgame.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.statExplanations
import com.solmerix.mapgame.ui.theme.boldFont
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.AutosizeText
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.ui.widgets.OutlinedGameButton
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.utils.getTimeStringFromDistance
import com.solmerix.mapgame.viewmodel.StatsManager
import com.solmerix.mapgame.viewmodel.TransferStatsManager
import kotlinx.coroutines.launch

/**
 * Holds all sheet and export state in remembered local variables, so it lives only as long as this
 * composable stays in the composition. Navigation and the import itself are left to the caller
 * through onGameHistory and onImport.
 */
@Composable
fun StatsScreen(
    statsManagerRef: StatsManager,
    transferStatsManager: TransferStatsManager,
    onGameHistory: () -> Unit = {},
    onImport: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read on each recomposition; every box below formats one field of this object.
    val stats = statsManagerRef.stats

    // Used only by the stat explanation sheet; the export and import sheets are called without it.
    val sheetState = rememberModalBottomSheetState()
    val scrollState = rememberScrollState()

    var showStatSheet by remember { mutableStateOf(false) }
    // The label string of the tapped box; it is both the sheet title and the key into
    // statExplanations, so each onTap string must match a key exactly.
    var selectedStat  by remember { mutableStateOf("") }

    var showExportSheet   by remember { mutableStateOf(false) }
    var showImportSheet   by remember { mutableStateOf(false) }

    // Filled by runExport through the setters passed on the Export click; they are kept until the
    // next export overwrites them.
    var exportCode        by remember { mutableStateOf("") }
    var exportLink        by remember { mutableStateOf("") }
    var exportReady       by remember { mutableStateOf(false) }
    val d = adaptiveDimensions()

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.SpaceEvenly
    ) {
        // weight(1f) gives the grid whatever height the button column leaves, and verticalScroll
        // lets it scroll when six boxes do not fit, so the buttons stay at the bottom.
        Column(
            Modifier.weight(1f).verticalScroll(scrollState),
            verticalArrangement = Arrangement.SpaceEvenly,

        ) {
            // Each row splits its width evenly between two boxes through weight(1f) on both.
            Row(
                Modifier.padding(horizontal = d.baseSpacing * 2),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Each box sets the same string as selectedStat that it shows as its label, so the
                // sheet title always matches the box.
                StatsBox(stats.gamesPlayed.toString(), "Games Played", modifier = Modifier.weight(1f), onTap = {
                    selectedStat = "Games Played"
                    showStatSheet = true
                })
                // Rounds to two decimals and appends a percent sign; for example 66.666 becomes
                // "66.67%". The digits follow the default locale of String.format.
                StatsBox("%.2f".format(stats.winPercentage) + "%", "Found %", modifier = Modifier.weight(1f), onTap = {
                    selectedStat = "Found %"
                    showStatSheet = true
                })
            }

            Row(
                Modifier.padding(horizontal = d.baseSpacing * 2),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                StatsBox(stats.currentStreak.toString(), "Streak", modifier = Modifier.weight(1f), onTap = {
                    selectedStat = "Streak"
                    showStatSheet = true
                })
                StatsBox(stats.longestStreak.toString(), "Max Streak", modifier = Modifier.weight(1f), onTap = {
                    selectedStat = "Max Streak"
                    showStatSheet = true
                })
            }

            Row(
                Modifier.padding(horizontal = d.baseSpacing * 2),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Both score fields pass through getLocaleInt rather than toString, unlike the
                // counts above.
                StatsBox(getLocaleInt(stats.totalScore), "Total Score", modifier = Modifier.weight(1f), onTap = {
                    selectedStat = "Total Score"
                    showStatSheet = true
                })
                StatsBox(getLocaleInt(stats.averageScore), "Average Score", modifier = Modifier.weight(1f), onTap = {
                    selectedStat = "Average Score"
                    showStatSheet = true
                })
            }

            Row(
                Modifier.padding(horizontal = d.baseSpacing * 2),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Shown with plain toString, so the number of decimals is whatever the value's own
                // string form gives.
                StatsBox(stats.averageHintsUsed.toString(), "Average Hints Used", modifier = Modifier.weight(1f), onTap = {
                    selectedStat = "Average Hints Used"
                    showStatSheet = true
                })
                // The time is formatted by getTimeStringFromDistance, not shown raw.
                StatsBox(getTimeStringFromDistance(stats.averageTime), "Average Time", modifier = Modifier.weight(1f), onTap = {
                    selectedStat = "Average Time"
                    showStatSheet = true
                })
            }
        }

        Box(
            Modifier.fillMaxWidth().padding(d.baseSpacing * 2),
            contentAlignment = Alignment.Center
        ) {
            // Caps the button column's width, with each child spaced by buttonSpacing.
            Column(
                Modifier.fillMaxWidth(0.9f).widthIn(max = 500.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(d.buttonSpacing)
            ) {

                OutlinedGameButton(
                    text = "GAME HISTORY",
                    fillMaxWidth = true,
                    onClick = onGameHistory
                )

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(d.baseSpacing),
                    verticalAlignment = Alignment.Top
                ) {
                    // runExport takes its four setters by position: link, code, readiness, then
                    // visibility. Swapping two lambdas would write a value into the wrong state.
                    OutlinedGameButton(
                        text = "EXPORT",
                        onClick = {
                            // The export sheet waits until the new export data has been produced
                            exportReady = false
                            scope.launch { runExport(transferStatsManager, { exportLink = it }, { exportCode = it }, { exportReady = it }, { showExportSheet  = it }) }
                        },
                        modifier = Modifier.weight(1f)
                    )
                    // Only opens the sheet; nothing is imported until that sheet returns a code.
                    OutlinedGameButton(
                        text = "IMPORT",
                        modifier = Modifier.weight(1f),
                        onClick = {
                            showImportSheet = true
                        }
                    )
                }

                // Builds a plain text ACTION_SEND intent and wraps it in a chooser with no title,
                // so the user picks the target app each time.
                GameButton(
                    text = "SHARE",
                    onClick = {
                        val sendIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            // The text is generated when the button is pressed, not when the
                            // screen is composed, so it reflects the stats at that moment.
                            putExtra(Intent.EXTRA_TEXT, statsManagerRef.generateShareData())
                            type = "text/plain"
                        }
                        val shareIntent = Intent.createChooser(sendIntent, null)
                        context.startActivity(shareIntent)
                    },
                    modifier = Modifier.fillMaxWidth()
                )

                // Extra space under the last button, inside the padded box.
                Spacer(Modifier.height(d.baseSpacing * 2))

            }
        }

    }

    // The sheet stays in the composition while this flag is true; dismissing it only clears the
    // flag, and selectedStat keeps the last label.
    if (showStatSheet) {
        StatExplanationSheet(
            statToExplain = selectedStat,
            onDismissRequest = { showStatSheet = false },
            sheetState = sheetState
        )
    }

    // Both flags are needed: showExportSheet may be set while exportReady is still false, and the
    // sheet then waits until readiness turns true.
    if (showExportSheet && exportReady) {
        ExportFromDeviceSheet(
            code = exportCode,
            link = exportLink,
            onDismiss  = { showExportSheet = false }
        )
    }

    // The import sheet closes only after onImport has run with the code, and dismissing it calls
    // nothing else.
    if (showImportSheet) {
        ImportFromDeviceSheet(
            onImportFill  = { code -> onImport(code); showImportSheet  = false },
            onDismiss = { showImportSheet  = false },
        )
    }

}

/**
 * Draws one stat as a bordered card with the value above the label, both auto-sized. The outer
 * 12dp padding acts as a margin outside the border, and the 24dp padding after the background is
 * the inner spacing. Taps are detected with detectTapGestures, and each one calls onTap.
 */
@Composable
fun StatsBox(value: String, label: String, modifier: Modifier = Modifier, onTap: () -> Unit = {}) {

    val d = adaptiveDimensions()
    Box(
        modifier = modifier.padding(12.dp).fillMaxWidth(1f)
            .border(1.dp, Color.White, RoundedCornerShape(d.baseSpacing))
            .background(Color(0xFF2D2D2D))
            .padding(24.dp)
            .pointerInput(Unit) { detectTapGestures { onTap() } },
        contentAlignment = Alignment.Center
    ) {

        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {

            // The value uses tvcdFont, while the label below keeps the default font.
            AutosizeText(
                text = value,
                fontFamily = tvcdFont)

            // An empty box of baseSpacing height separates value and label.
            Box(modifier = Modifier.height(d.baseSpacing))

            AutosizeText(
                text = label,
            )

        }

    }

}

/**
 * Shows the given label as a bold title above its entry from statExplanations, centred in a modal
 * sheet. The caller owns the sheet state and hides the sheet by removing it from the composition
 * in onDismissRequest. A label with no entry in the map comes back as null, and toString turns
 * that into the text "null".
 */
@Composable
fun StatExplanationSheet(
    statToExplain: String,
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
) {

    val d = adaptiveDimensions()
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
    ) {
        Column(
            modifier            = Modifier.fillMaxWidth().padding(d.baseSpacing * 2),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = statToExplain,
                fontSize = 20.sp,
                fontFamily = boldFont
            )
            Spacer(modifier = Modifier.height(d.baseSpacing * 2))
            // Centre aligned so multi-line explanations line up under the centred title.
            Text(text = statExplanations[statToExplain].toString(), textAlign = TextAlign.Center)
            // Fixed bottom space below the explanation.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * Presents a short tutorial in a modal sheet: a sparkle icon and bold heading in one row, then a
 * short intro line and three numbered steps for moving stats from the web version into the app.
 * The caller supplies the sheet state and the dismiss handling, as with StatExplanationSheet.
 */
@Composable
fun ImportTutorialSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
) {

    val d = adaptiveDimensions()
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
    ) {
        Column(
            modifier            = Modifier.fillMaxWidth().padding(d.baseSpacing * 2),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Icon and heading share a row so the icon stays at the start of the first heading
            // line.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(
                    text = "✨",
                    fontSize = 20.sp,
                    fontFamily = boldFont
                )
                Spacer(Modifier.width(d.baseSpacing))

                Text(
                    text = "Been playing MapGame's web version?",
                    fontSize = 20.sp,
                    fontFamily = boldFont
                )
            }
            Spacer(modifier = Modifier.height(d.baseSpacing * 2))
            Text(text = "Follow these steps to import your stats data:", textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(d.baseSpacing * 2))
            // Each step is inset by twice baseSpacing from the column's start edge; the steps are
            // separated by single baseSpacing gaps.
            Text(text = "1. Open worldquiz.example on your browser.", modifier = Modifier.padding(start = d.baseSpacing * 2), textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(d.baseSpacing))
            Text(text = "2. Navigate to the 'Stats' tab.", modifier = Modifier.padding(start = d.baseSpacing * 2), textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(d.baseSpacing))
            Text(text = "3. Click on 'Export to App'.", modifier = Modifier.padding(start = d.baseSpacing * 2), textAlign = TextAlign.Center)
            // Fixed bottom space below the last step.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
