/*
 * Shows a bottom sheet that lists each guess of a game with one correct/incorrect icon per hint
 * result, and lets the player open a country info dialog or a nested explanation sheet for any one
 * guess. Both child surfaces read the shared selectedGuess state, which a click sets before
 * raising the matching show flag. The explanation sheet pairs the guess's results with the quiz
 * hints by position and turns each pair into a coloured sentence through explainGuessResult. That
 * function picks its wording from the hint type and from whether the result was correct, colouring
 * key words orange or green.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.R
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.data.Hint
import com.solmerix.mapgame.data.HintType
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.theme.boldFont
import com.solmerix.mapgame.ui.widgets.AutosizeText
import com.solmerix.mapgame.ui.widgets.CountryInfoDialog
import com.solmerix.mapgame.ui.widgets.GuessResultIcon
import com.solmerix.mapgame.viewmodel.GameViewModel
import kotlin.random.Random

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuessResultsSheet(
    viewModel: GameViewModel,
    game: Game,
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
) {
    // Hints are read from the view model's current quiz state, so collecting it here recomposes
    // the sheet whenever that state changes.
    val uiState by viewModel.uiState.collectAsState()
    // Remembered at this level so the nested sheet's state persists while showExplanationSheet
    // toggles on and off.
    val explanationSheetState = rememberModalBottomSheetState()
    var showExplanationSheet by remember { mutableStateOf(false) }
    // Shared by both the info dialog and the explanation sheet. It starts empty but is only read
    // after a click has set it, because both show flags start false.
    var selectedGuess by remember { mutableStateOf("") }
    var showCountryInfoDialog by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
                .padding(horizontal = 12.dp)
        ) {
            // One row per entry, in the order of game.guesses.
            for (guess in game.guesses) {
                Row(
                    modifier = Modifier.padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weights 0.35, 0.5 and 0.15 split the row width between the name, the
                    // result icons and the explanation button.
                    Row(
                        modifier = Modifier.weight(0.35f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The guess is stored before the flag is raised. Both are state writes in
                        // the same click, so the next composition sees the matching pair.
                        IconButton(onClick = {
                            selectedGuess = guess
                            showCountryInfoDialog = true
                        }) {
                            Icon(
                                painter = painterResource(R.drawable.info_white),
                                contentDescription = "Information",
                                modifier = Modifier.size(16.dp),
                                tint = Color.White
                            )
                        }
                        Text(
                            text = guess,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                            fontFamily = boldFont
                        )
                    }
                    Row(modifier = Modifier.weight(0.5f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Every guess must have an entry in game.guessResults, or !! throws here.
                        // One icon is drawn per Boolean, in hint order.
                        for (result in game.guessResults[guess]!!) {
                            GuessResultIcon(correct = result)
                        }
                    }
                    // Opens the explanation sheet for this row's guess, using the same
                    // selectedGuess handoff as the info button.
                    TextButton(
                        onClick = {
                            selectedGuess = guess
                            showExplanationSheet = true
                        },
                        modifier = Modifier.weight(0.15f)
                    ) {
                        // Uses the same 16 dp size and white tint as the info icon so the two match.
                        Icon(
                            painter = painterResource(R.drawable.question),
                            contentDescription = "Check guess points explanation",
                            modifier = Modifier.size(16.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }
        // The nested sheet sits inside the outer sheet's content, so it can only appear while the
        // outer sheet is being composed.
        if (showExplanationSheet) {
            // Looks up the results with the same key used for the row icons, so the explanation
            // matches what the row showed.
            GuessExplanationSheet(
                guess = selectedGuess,
                guessResults = game.guessResults[selectedGuess]!!,
                hints = uiState.quiz.hints,
                onDismissRequest = { showExplanationSheet = false },
                sheetState = explanationSheetState
            )
        }
        if (showCountryInfoDialog) {
            // The country is looked up by guess name and must exist in allCountries. The trailing
            // lambda only clears the flag, so selectedGuess keeps its last value.
            CountryInfoDialog(viewModel.allCountries[selectedGuess]!!) { showCountryInfoDialog = false }
        }
    }
}

/**
 * Renders a heading plus one line per result for a single guess. It expects hints to have at least
 * as many entries as guessResults.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuessExplanationSheet(
    guess: String,
    guessResults: List<Boolean>,
    hints: List<Hint>,
    onDismissRequest: () -> Unit,
    sheetState: SheetState
) {
    ModalBottomSheet(onDismissRequest, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "You guessed: $guess",
                fontSize = 20.sp,
                fontFamily = boldFont,
            )
            // Empty boxes of fixed height or width serve as spacers between elements.
            Box(modifier = Modifier.height(16.dp))
            Column {
                // Only the hints that have a result for this guess are explained
                val shownHints = hints.slice(guessResults.indices)
                // Index i pairs hint i with result i. For example, results [true, false] explain
                // hints 0 and 1, and the second line uses the negative wording.
                for (i in shownHints.indices) {
                    val hint = shownHints[i]
                    val guessResult = guessResults[i]
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        GuessResultIcon(correct = guessResult)
                        Box(modifier = Modifier.width(8.dp))
                        // Each line's text is rebuilt by explainGuessResult on every composition
                        // of this row.
                        AutosizeText(text = explainGuessResult(guess, hint, guessResult), modifier = Modifier.padding(vertical = 4.dp))
                    }
                }
            }
            Box(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Builds one styled sentence for a hint. Random.nextBoolean runs on every call, so the
 * name-or-"It" choice can change when the sheet recomposes. Only some branches use preText; the
 * others fix their own subject.
 */
fun explainGuessResult(guess: String, hint: Hint, isCorrect: Boolean) : AnnotatedString {
    // Randomly refers to the guessed country by name or as "It"
    val preText = if (Random.nextBoolean())
        if (isCorrect) "$guess is" else "$guess is not"
    else
        if (isCorrect) "It is" else "It is not"
    // Each verb form is picked once from isCorrect so the branches below can share it. With
    // isCorrect false these give "is not", "does not", "does not have" and "does not start".
    val isText = if (isCorrect) "is" else "is not"
    val doesText = if (isCorrect) "does" else "does not"
    val hasText = if (isCorrect) "has" else "does not have"
    val startsText = if (isCorrect) "starts" else "does not start"
    val orangeStyle = SpanStyle(color = MGOrange)
    val greenStyle = SpanStyle(color = MGGreen)
    // Used as a returned expression with no else branch, so Kotlin requires a branch for every
    // HintType. Adding a type means adding a case here.
    return when (hint.type) {
        // Reads two values: value[0] is the comparison word and value[1] the reference. For
        // example, ["larger", "France"] with a correct result and the "It" wording gives "It is
        // larger than France."
        HintType.AREA -> buildAnnotatedString {
            append("$preText ")
            withStyle(orangeStyle) { append(hint.value[0]) }
            append(" than ")
            withStyle(greenStyle) { append("${hint.value[1]}.") }
        }
        // Always uses "It" rather than preText, so this line never names the guess.
        HintType.BORDERS -> buildAnnotatedString {
            append("It $doesText ")
            withStyle(orangeStyle) { append("border ") }
            withStyle(greenStyle) { append("${hint.value[0]}.") }
        }
        HintType.CAPITAL -> buildAnnotatedString {
            append("Its capital $isText ")
            withStyle(orangeStyle) { append("${hint.value[0]}.") }
        }
        HintType.CONTINENT -> buildAnnotatedString {
            // "Americas" alone gets the article, giving "in the Americas." Every other continent
            // is printed as stored.
            if (hint.value[0] == "Americas") {
                append("$preText ")
                withStyle(orangeStyle) { append("in ") }
                withStyle(greenStyle) { append("the Americas.") }
            } else {
                append("$preText ")
                withStyle(orangeStyle) { append("in ") }
                withStyle(greenStyle) { append("${hint.value[0]}.") }
            }
        }
        HintType.CAPITAL_STARTS_WITH -> buildAnnotatedString {
            append("The capital's name $startsText with ")
            // The stored prefix is wrapped in literal double quotes.
            withStyle(orangeStyle) { append("\"${hint.value[0]}\".") }
        }
        HintType.NAME_STARTS_WITH -> buildAnnotatedString {
            append("Its name $startsText with ")
            withStyle(orangeStyle) { append("\"${hint.value[0]}\".") }
        }
        HintType.OFFICIAL_LANGUAGE -> buildAnnotatedString {
            append("One of its ")
            withStyle(orangeStyle) { append("official languages") }
            append(" $isText ")
            withStyle(orangeStyle) { append("${hint.value[0]}.") }
        }
        // A true result with value "red" reads "Its flag has red in it."
        HintType.FLAG_COLOR -> buildAnnotatedString {
            append("Its ")
            withStyle(orangeStyle) { append("flag") }
            append(" $hasText ")
            withStyle(greenStyle) { append("${hint.value[0]} in it.") }
        }
        // Both value[0] and value[1] are required, as in AREA. Both are green here, unlike AREA,
        // where the first is orange.
        HintType.POPULATION -> buildAnnotatedString {
            append("Its ")
            withStyle(orangeStyle) { append("population") }
            append(" $isText ")
            withStyle(greenStyle) { append("${hint.value[0]}") }
            append(" than ")
            withStyle(greenStyle) { append("${hint.value[1]}.") }
        }
        // value[0] is placed before "of" and value[1] after it, giving "… directly <value[0]> of
        // <value[1]>."
        HintType.POSITIONED -> buildAnnotatedString {
            append("$preText directly ")
            withStyle(orangeStyle) { append(hint.value[0]) }
            append(" of ")
            withStyle(greenStyle) { append("${hint.value[1]}.") }
        }
        HintType.CURRENCY_SYMBOL -> buildAnnotatedString {
            append("Its currency symbol $isText ")
            withStyle(orangeStyle) { append("${hint.value[0]}.") }
        }
        // The wording is inverted: a correct result inserts "not ", giving "Its capital is not the
        // largest city." An incorrect one leaves the orange span empty, giving "Its capital is the
        // largest city."
        HintType.CAPITAL_NOT_LARGEST -> buildAnnotatedString {
            append("Its capital is ")
            withStyle(orangeStyle) { append("${if (isCorrect) "not " else ""}") }
            append("the largest city.")
        }
        HintType.FLAG_SYMBOL -> buildAnnotatedString {
            // Values containing "stripes" or "stars" skip the article "a". For example, "stars"
            // gives "has stars in it" but "cross" gives "has a cross in it".
            if (hint.value[0].contains("stripes") || hint.value[0].contains("stars")) {
                append("Its ")
                withStyle(orangeStyle) { append("flag") }
                append(" $hasText ")
                withStyle(orangeStyle) { append("${hint.value[0]}") }
                append(" in it.")
            } else {
                append("Its ")
                withStyle(orangeStyle) { append("flag") }
                append(" $hasText a ")
                withStyle(orangeStyle) { append("${hint.value[0]}") }
                append(" in it.")
            }
        }
        HintType.HEMISPHERE -> buildAnnotatedString {
            append("$preText in the ")
            // "ern" is appended to the stored value, so "North" becomes "Northern hemisphere." The
            // value must be a direction stem that takes this suffix.
            withStyle(orangeStyle) { append("${hint.value[0]}ern") }
            withStyle(greenStyle) { append(" hemisphere.") }
        }
        HintType.LANDLOCKED -> buildAnnotatedString {
            append("$preText ")
            withStyle(greenStyle) { append("landlocked.") }
        }
        // Values in the four-entry list are phrased as "part of the X region". Any other value
        // becomes "a member of X", with the "a" and the orange " member of " joined across two
        // appends.
        HintType.ORGANIZATION -> buildAnnotatedString {
            if (listOf("EMEA", "APAC", "NAFTA", "MENA").contains(hint.value[0])) {
                append("$preText ")
                withStyle(orangeStyle) { append("part of ") }
                withStyle(greenStyle) { append("the ${hint.value[0]} region.") }
            } else {
                append("$preText a")
                withStyle(orangeStyle) { append(" member of ") }
                withStyle(greenStyle) { append("${hint.value[0]}.") }
            }
        }
        // Uses green only, with no orange span, unlike CONTINENT.
        HintType.REGION -> buildAnnotatedString {
            append("$preText in ")
            withStyle(greenStyle) { append("${hint.value[0]}.") }
        }
    }
}
