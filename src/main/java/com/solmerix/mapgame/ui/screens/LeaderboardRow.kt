/*
 * Draws one score as a single tappable row: rank in a fixed-width column, the nickname filling the
 * spare width, an optional strip of flag emoji, then the formatted score. The text color is
 * decided once and shared by rank, nickname and score, while the flag strip keeps the default text
 * color. The row holds no state; taps go straight to onClick.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.solmerix.mapgame.AdaptiveDimensions
import com.solmerix.mapgame.data.LeaderboardScore
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.theme.boldFont
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.viewmodel.GameViewModel

/**
 * One leaderboard entry: rank, nickname, the flags of the session's countries (not for all-time
 * scores) and the score. The viewer's own row is drawn in orange.
 */
@Composable
fun LeaderboardRow(
    score: LeaderboardScore,
    isCurrentUser: Boolean,
    gameViewModel: GameViewModel,
    dimensions: AdaptiveDimensions,
    isAllTime: Boolean,
    onClick: () -> Unit,
) {
    val color = if (isCurrentUser) MGOrange else Color.White
    // clickable comes before padding, so the padded margin is part of the tap target; the vertical
    // padding is half the base spacing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = dimensions.baseSpacing, vertical = dimensions.baseSpacing / 2f),
        horizontalArrangement = Arrangement.spacedBy(dimensions.baseSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A score whose rank is not known yet shows a dash.
        Text(
            text = score.rank?.let { "#$it" } ?: "-",
            modifier = Modifier.width(dimensions.baseSpacing * 4f),
            color = color,
            fontFamily = tvcdFont,
        )
        // weight(1f) hands the nickname whatever width the other items leave, and one line with an
        // ellipsis stops a long name from pushing the flags and score out of the row.
        Text(
            text = score.nickname,
            modifier = Modifier.weight(1f),
            color = color,
            fontFamily = boldFont,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Each game's countryToGuess is turned into a flag by getFlagEmoji and the flags are
        // joined with spaces; a score with no games yields an empty text.
        if (!isAllTime) {
            Text(text = score.games.joinToString(" ") { gameViewModel.getFlagEmoji(it.countryToGuess) })
        }
        Text(
            text = getLocaleInt(score.score),
            color = color,
            fontFamily = tvcdFont,
        )
    }
}
