/*
 * Shows a score as large text that, when animated, counts up from zero to the score and then
 * wobbles briefly before calling back. A count target drives animateIntAsState, and a step number
 * from 0 to 10 drives the scale and rotation tweens. One LaunchedEffect keyed on isAnimated sets
 * both in turn. With the default 2000 ms, the count runs until about 2020 ms, the wobble steps
 * every 100 ms until about 2920 ms, and onAnimationEnd then fires.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import com.solmerix.mapgame.utils.getLocaleInt
import kotlinx.coroutines.delay

@Composable
fun AnimatedScore(
    score: Int,
    modifier: Modifier = Modifier,
    animationDuration: Int = 2000,
    isAnimated: Boolean,
    onAnimationEnd: (() -> Unit)? = null
) {
    val animatedScoreCounter = remember { mutableIntStateOf(0) }
    // Wobble step: 0 and 10 both fall to the else branches, so the text is at rest before and
    // after the sequence.
    val animatedScoreTadaState = remember { mutableIntStateOf(0) }
    val animatedScoreValue = animateIntAsState(
        targetValue = animatedScoreCounter.intValue,
        animationSpec = tween(durationMillis = animationDuration, easing = LinearEasing),
        label = ""
    ).value
    // Steps 1 and 2 shrink the text to 0.9 with a -3 degree tilt, and steps 3 to 9 grow it to 1.1
    // while the rotation below flips sign each step.
    val tadaScale = animateFloatAsState(
        targetValue = when (animatedScoreTadaState.intValue) {
            1 -> 0.9f
            2 -> 0.9f
            3 -> 1.1f
            4 -> 1.1f
            5 -> 1.1f
            6 -> 1.1f
            7 -> 1.1f
            8 -> 1.1f
            9 -> 1.1f
            else -> 1.0f
        },
        animationSpec = tween(100, easing = LinearEasing),
        label = ""
    ).value
    val tadaRotation = animateFloatAsState(
        targetValue = when (animatedScoreTadaState.intValue) {
            1 -> -3.0f
            2 -> -3.0f
            3 -> 3.0f
            4 -> -3.0f
            5 -> 3.0f
            6 -> -3.0f
            7 -> 3.0f
            8 -> -3.0f
            9 -> 3.0f
            else -> 0.0f
        },
        animationSpec = tween(100, easing = LinearEasing),
        label = ""
    ).value
    LaunchedEffect(key1 = isAnimated) {
        if (isAnimated) {
            animatedScoreCounter.intValue = 0
            // The target is set to 0 and then, after a short pause, to score, so the count tween
            // heads to score afresh each time isAnimated turns true.
            delay(20)
            animatedScoreCounter.intValue = score
            delay(animationDuration.toLong())
            animatedScoreTadaState.intValue = 1
            for (i in 2..10) {
                delay(100)
                animatedScoreTadaState.intValue = i
            }
            // Runs right after step 10 is set, so the last 100 ms return to rest is still
            // animating when the callback fires.
            onAnimationEnd?.invoke()
        } else {
            animatedScoreCounter.intValue = score
        }
    }
    // When not animated, the score is shown at once rather than the tweened value.
    val totalScoreText = if (isAnimated) animatedScoreValue.getLocaleInt() else score.getLocaleInt()
    Text(
        text = totalScoreText,
        modifier = modifier
            .scale(tadaScale)
            .rotate(tadaRotation),
        style = MaterialTheme.typography.displaySmall
    )
}

/**
 * The number with the locale's digit grouping, e.g. 12,345.
 */
fun Int.getLocaleInt(): String = getLocaleInt(this)
