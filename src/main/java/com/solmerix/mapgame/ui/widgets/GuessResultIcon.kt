/*
 * Shows a square green checkmark or red cross icon to mark a guess as right or wrong; two previews
 * render each case.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solmerix.mapgame.R

@Composable
fun GuessResultIcon(modifier: Modifier = Modifier, correct: Boolean, size: Dp = 18.dp) {
    // Both branches append the same size to the caller's modifier, so only the drawable,
    // description and tint differ between them.
    if (correct) {
        // The second argument is the content description that accessibility services read aloud.
        Icon(
            painterResource(R.drawable.checkmark),
            "Correct guess",
            modifier = modifier.size(size),
            tint = Color.Green
        )
    } else {
        Icon(
            painterResource(R.drawable.cross),
            "Wrong guess",
            modifier = modifier.size(size),
            tint = Color.Red
        )
    }
}

/**
 * The previews set only correct, so each renders at the default 18 dp.
 */
@Preview(showBackground = true)
@Composable
fun GuessResultIconPreview() {
    GuessResultIcon(correct = true)
}


@Preview(showBackground = true)
@Composable
fun GuessResultIconWrongPreview() {
    GuessResultIcon(correct = false)
}
