/*
 * Three composables draw one line of text that shrinks until it fits. Each one keeps a remembered
 * scale that starts at 1 and multiplies the base font size by it. Whenever a layout reports visual
 * overflow, it lowers the scale in place. That state write causes another composition and layout,
 * so the loop repeats until the text fits. The AnnotatedString version also passes inline content,
 * and the button version stops shrinking at a floor and lets an ellipsis cut off the rest.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

@Composable
fun AutosizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    fontFamily: FontFamily = FontFamily.Default,
    fontSize: TextUnit? = null,
    fontStyle: FontStyle = FontStyle.Normal,
    textAlign: TextAlign = TextAlign.Start
) {
    // Each overflowing pass keeps 99% of the scale, so after 10 passes the text is at about 90% of
    // the base size, since 0.99^10 is about 0.904.
    val inc = 0.99f
    // The scale is state, so writing it from onTextLayout triggers a new layout. It is remembered
    // without a key, so a new text or size starts from the already reduced scale, and the scale
    // never grows back toward 1.
    val step = remember { mutableFloatStateOf(1f) }
    val textStyle = LocalTextStyle.current
    // An explicit fontSize replaces the style's font size, and either one is multiplied by the current
    // scale.
    val unit = if (fontSize != null) fontSize * step.floatValue else textStyle.fontSize * step.floatValue
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = textStyle.copy(fontSize = unit),
        fontStyle = fontStyle,
        fontFamily = fontFamily,
        textAlign = textAlign,
        overflow = TextOverflow.Visible,
        maxLines = 1,
        onTextLayout = { textLayoutResult ->
            // Shrink the font a little on every layout pass until the text fits
            if (textLayoutResult.hasVisualOverflow) {
                step.floatValue *= inc
            }
        },
    )
}

@Composable
fun AutosizeText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    inlineContent: Map<String, InlineTextContent>? = null,
    color: Color = Color.White,
    fontFamily: FontFamily = FontFamily.Default,
    fontSize: TextUnit? = null,
    fontStyle: FontStyle = FontStyle.Normal
) {
    val inc = 0.99f
    val step = remember { mutableFloatStateOf(1f) }
    val textStyle = LocalTextStyle.current
    val unit = if (fontSize != null) fontSize * step.floatValue else textStyle.fontSize * step.floatValue
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = textStyle.copy(fontSize = unit),
        fontStyle = fontStyle,
        fontFamily = fontFamily,
        overflow = TextOverflow.Visible,
        maxLines = 1,
        inlineContent = inlineContent ?: mapOf(),
        onTextLayout = { textLayoutResult ->
            if (textLayoutResult.hasVisualOverflow) {
                // This follows the same shrink rule as the String version, and this code does not
                // scale the sizes of the inline content.
                step.floatValue *= inc
            }
        },
    )
}

@Composable
fun AutosizeTextForButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    fontFamily: FontFamily = FontFamily.Default,
    fontSize: TextUnit? = null,
    fontStyle: FontStyle = FontStyle.Normal,
    textAlign: TextAlign = TextAlign.Start
) {
    val inc = 0.99f
    val step = remember { mutableFloatStateOf(1f) }
    val textStyle = LocalTextStyle.current
    val unit = if (fontSize != null) fontSize * step.floatValue else textStyle.fontSize * step.floatValue
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = textStyle.copy(fontSize = unit),
        fontStyle = fontStyle,
        fontFamily = fontFamily,
        textAlign = textAlign,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        onTextLayout = { textLayoutResult ->
            // Stop shrinking at 70% of the base size and let the ellipsis take over
            if (textLayoutResult.hasVisualOverflow && step.floatValue > 0.7f) {
                // From 1, 35 shrinks leave about 0.703, which is still above 0.7, so a 36th runs
                // and the scale stays near 0.696.
                step.floatValue *= inc
            }
        },
    )
}
