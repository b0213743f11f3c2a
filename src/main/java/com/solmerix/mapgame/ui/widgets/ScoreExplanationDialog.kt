/*
 * Breaks a finished game's score into labelled lines inside a modal card. Matched hints and twist
 * points are recomputed from the game, the unused-hint bonus comes from calculateUnusedHintsScore,
 * and the win and time lines from stored values; the win-only lines are hidden when the game was
 * lost. The lines are not added up here: Total shows game.score as stored.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.solmerix.mapgame.correctGuessPerHintPoints
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.utils.calculateUnusedHintsScore
import com.solmerix.mapgame.winPoints

/**
 * The parts the view model adds up into game.score: 1500 per hint each wrong guess matched; on a
 * win the unused-hints bonus plus 4000 for finding the country, less the time deduction; the
 * points of the active twists. A total below 0 was stored as 0.
 */
@Composable
fun ScoreExplanationDialog(game: Game, hasQuickPenalty: Boolean, onDismiss: () -> Unit) {
    // Every guess other than the target counts the true flags in its guessResults entry, and a
    // guess without an entry adds 0; a repeated guess is counted each time. With guesses A, B and
    // the target, where A matched 2 hints and B none, matchedHints is 2.
    val matchedHints = game.guesses
        .filter { it != game.countryToGuess }
        .sumOf { guess -> game.guessResults[guess]?.count { it } ?: 0 }
    // Sum of the active twists' points; its line is shown only when at least one twist is present.
    val twistPoints = game.twists.sumOf { it.points }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("POINTS", fontFamily = tvcdFont, style = MaterialTheme.typography.headlineSmall)
                Spacer(modifier = Modifier.height(8.dp))
                ScoreLine("Hints matched by your guesses ($matchedHints × 1,500)", correctGuessPerHintPoints * matchedHints)
                if (game.didWin) {
                    ScoreLine("Unused hints", calculateUnusedHintsScore(game.hintsUsed))
                    ScoreLine("Country found", winPoints)
                    // A null timeDeduction shows as 0, and a deduction of 300 becomes a red line
                    // for -300.
                    ScoreLine("Time", -(game.timeDeduction ?: 0))
                    // hasQuickPenalty comes from the caller; the note only explains the time line
                    // and changes no number.
                    if (hasQuickPenalty) {
                        Text(
                            "Found in under 1.4 seconds: faster answers lose more time points.",
                            color = MGOrange,
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                if (game.twists.isNotEmpty()) {
                    ScoreLine("Twists", twistPoints)
                }
                // hadNegativeScore is nullable, and == true treats null like false.
                if (game.hadNegativeScore == true) {
                    Text(
                        "A negative score counts as 0.",
                        color = MGOrange,
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center
                    )
                }
                HorizontalDivider()
                ScoreLine("Total", game.score)
                Spacer(modifier = Modifier.height(8.dp))
                GameButton(text = "OK", onClick = onDismiss)
            }
        }
    }
}

/**
 * Formats one line: only positive points get an explicit "+", and the color is green above 0, red
 * below 0 and white at exactly 0.
 */
@Composable
private fun ScoreLine(label: String, points: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Text(
            (if (points > 0) "+" else "") + points.getLocaleInt(),
            color = when {
                points > 0 -> MGGreen
                points < 0 -> Color.Red
                else -> Color.White
            },
            fontFamily = tvcdFont
        )
    }
}
