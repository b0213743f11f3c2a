/*
 * Renders the list of guesses made in the current game, each row showing the guessed name and one
 * pass/fail icon per hint, and lets the player open either a country info dialog or a bottom sheet
 * that explains each result in words. GuessResultsScreen reads GameViewModel.uiState and keeps
 * local flags for the dialog and the sheet, plus one shared explainResultsFor string that both row
 * buttons write before raising their flag. GuessExplanationSheet pairs the guess's Boolean results
 * with the quiz hints by index and passes each pair to explainGuessResult. explainGuessResult
 * builds a two-colour AnnotatedString worded for the hint's type, turning it positive or negative
 * from the Boolean.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.theme.boldFont
import com.solmerix.mapgame.ui.widgets.AutosizeText
import com.solmerix.mapgame.ui.widgets.CountryInfoDialog
import com.solmerix.mapgame.ui.widgets.GuessResultIcon
import com.solmerix.mapgame.viewmodel.GameViewModel
import com.solmerix.mapgame.viewmodel.Hint
import com.solmerix.mapgame.viewmodel.HintType
import kotlin.random.Random

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuessResultsScreen(gameViewModel: GameViewModel) {
    // collectAsState subscribes to the view model's flow, so any change to the game's guesses or
    // results recomposes the rows below from the current state.
    val uiState by gameViewModel.uiState.collectAsState()

    // Held at screen level so the same SheetState object is passed in each time the sheet enters
    // composition again.
    val sheetState = rememberModalBottomSheetState()
    var showBottomSheet by remember { mutableStateOf(false) }
    // Holds the guess whose button was tapped last and is read by both the sheet and the dialog.
    // Each onClick sets it before raising its flag, so whenever a flag is true it holds a guess
    // that the !! lookups below can find.
    var explainResultsFor by remember { mutableStateOf("") }

    // Info Dialog shared state
    var showCountryInfoDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(vertical = 16.dp)
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // One row per guess, shown in the order of uiState.game.guesses.
        for (guess in uiState.game.guesses) {
            // The weights 0.35, 0.5 and 0.15 add up to 1.0 and split the row width between the
            // name, the result icons and the sheet button.
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(0.35f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Tapping stores this guess and opens the country info dialog for it.
                    IconButton(
                        onClick = {
                            explainResultsFor = guess
                            showCountryInfoDialog = true
                        }
                    ) {}
                    // Kept to one line with an ellipsis so a long name stays inside its 0.35 share
                    // and cannot push the icons aside.
                    Text(
                        guess,
                        fontFamily = boldFont,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Row(
                    modifier = Modifier.weight(0.5f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The !! throws if a guess has no entry in guessResults. Icons are drawn in
                    // list order, and entry i lines up with hint i, as the sheet pairs them.
                    for (guessResult in uiState.game.guessResults[guess]!!) {
                        GuessResultIcon(Modifier, guessResult)
                    }
                }
                // Tapping stores this guess and opens the explanation sheet for it.
                TextButton(
                    onClick = {
                        explainResultsFor = guess
                        showBottomSheet = true
                    },
                    modifier = Modifier.weight(0.15f),
                ) {}
            }
        }
    }

    // The sheet exists only while the flag is true; its dismiss callback clears the flag, which
    // removes it from composition.
    if (showBottomSheet) {
        // The results are looked up again from the current uiState each time the sheet recomposes,
        // using the stored guess as the key.
        GuessExplanationSheet(
            explainResultsFor,
            uiState.game.guessResults[explainResultsFor]!!,
            uiState.quiz.hints,
            { showBottomSheet = false },
            sheetState,
        )
    }

    if (showCountryInfoDialog) {
        // allCountries is keyed by the same guess string, so a guess with no country entry throws
        // here once the dialog is opened.
        val countryInfo = gameViewModel.allCountries[explainResultsFor]!!
        CountryInfoDialog(countryInfo) {
            showCountryInfoDialog = false
        }
    }
}

/**
 * Shows the guess as a heading and then one line per result, each with its icon and a written
 * explanation. The caller decides visibility: onDismissRequest runs when the user dismisses the
 * sheet, and the caller has to stop composing it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuessExplanationSheet(
    guess: String,
    guessResults: List<Boolean>,
    hints: List<Hint>,
    onDismissRequest: () -> Unit,
    sheetState: SheetState,
) {
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "You guessed: $guess",
                fontSize = 20.sp,
                fontFamily = boldFont,
            )
            Box(Modifier.height(16.dp))

            Column {
                // Takes the first N hints, where N is the number of results. For example, 3
                // results and 5 hints keep hints 0 to 2. slice throws IndexOutOfBoundsException if
                // there are fewer hints than results.
                var relevantHints = hints.slice(guessResults.indices)
                for (i in relevantHints.indices) {
                    // The result at the same index as the hint decides whether that hint is worded
                    // as true or false for this guess.
                    var hintResult = guessResults[i]
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GuessResultIcon(Modifier, hintResult)
                        Box(Modifier.width(8.dp))
                        AutosizeText(
                            explainGuessResult(guess, relevantHints[i], hintResult),
                            Modifier.padding(vertical = 4.dp),
                        )
                    }
                }
            }

            Box(Modifier.height(16.dp))
        }
    }
}

/**
 * Returns one sentence for the pair, choosing the wording from hint.type. Every branch returns
 * directly, and each reads element 0 of hint.value; AREA, POPULATION and POSITIONED also read
 * element 1, so those hints need at least two entries.
 */
fun explainGuessResult(guess: String, hint: Hint, isCorrect: Boolean): AnnotatedString {
    // Picked again on every call, so a recomposition can switch the subject. For guess "Peru" with
    // isCorrect false it gives either "It is not" or "Peru is not". Only some branches use this
    // prefix; the others build their own verb.
    var isOrIsNot = if (Random.nextBoolean()) {
        if (isCorrect) "It is" else "It is not"
    } else {
        if (isCorrect) "$guess is" else "$guess is not"
    }

    // Orange mostly marks the property being tested and green the compared value, but several
    // branches put the value itself in orange.
    val FontOrange = SpanStyle(color = MGOrange)
    val FontGreen = SpanStyle(color = MGGreen)

    when (hint.type) {
        // For example, random false, guess "Peru", isCorrect true and values ["smaller", "Chile"]
        // produce "Peru is smaller than Chile."
        HintType.AREA -> {
            return buildAnnotatedString {
                append("$isOrIsNot ")
                withStyle(FontOrange) {
                    append("${hint.value[0]}")
                }
                append(" than ")
                withStyle(FontGreen) {
                    append("${hint.value[1]}.")
                }
            }
        }

        // Always starts with "It"; isCorrect false with value "Brazil" reads "It does not border
        // Brazil."
        HintType.BORDERS -> {
            val does = if (isCorrect) "does" else "does not"
            return buildAnnotatedString {
                append("It $does ")
                withStyle(FontOrange) {
                    append("border ")
                }
                withStyle(FontGreen) {
                    append(hint.value[0] + ".")
                }
            }
        }

        HintType.CAPITAL -> {
            val is_ = if (isCorrect) "is" else "is not"
            return buildAnnotatedString {
                append("Its capital $is_ ")
                withStyle(FontOrange) {
                    append(hint.value[0] + ".")
                }
            }
        }

        HintType.CONTINENT -> {
            // Only the exact value "Americas" gets the article: "It is in the Americas." Any other
            // value is appended bare, as in "It is in Asia."
            return if (hint.value[0] == "Americas") {
                buildAnnotatedString {
                    append("$isOrIsNot ")
                    withStyle(FontOrange) {
                        append("in ")
                    }
                    withStyle(FontGreen) {
                        append("the Americas.")
                    }
                }
            } else {
                buildAnnotatedString {
                    append("$isOrIsNot ")
                    withStyle(FontOrange) {
                        append("in ")
                    }
                    withStyle(FontGreen) {
                        append(hint.value[0] + ".")
                    }
                }
            }
        }

        // The value is wrapped in quotation marks inside the orange span, as in: The capital's
        // name starts with "B".
        HintType.CAPITAL_STARTS_WITH -> {
            val startsWith = if (isCorrect) "starts" else "does not start"
            return buildAnnotatedString {
                append("The capital's name $startsWith with ")
                withStyle(FontOrange) {
                    append("\"${hint.value[0]}\".")
                }
            }
        }

        HintType.NAME_STARTS_WITH -> {
            val startsWith = if (isCorrect) "starts" else "does not start"
            return buildAnnotatedString {
                append("Its name $startsWith with ")
                withStyle(FontOrange) {
                    append("\"${hint.value[0]}\".")
                }
            }
        }

        HintType.OFFICIAL_LANGUAGE -> {
            var is_ = if (isCorrect) "is" else "is not"
            return buildAnnotatedString {
                append("One of its ")
                withStyle(FontOrange) {
                    append("official languages")
                }
                append(" $is_ ")
                withStyle(FontOrange) {
                    append(hint.value[0] + ".")
                }
            }
        }

        HintType.FLAG_COLOR -> {
            var has = if (isCorrect) "has" else "does not have"
            return buildAnnotatedString {
                append("Its ")
                withStyle(FontOrange) {
                    append("flag")
                }
                append(" $has ")
                withStyle(FontGreen) {
                    append(hint.value[0] + " in it.")
                }
            }
        }

        // Both compared values are green, and the text reads "Its population is <value 0> than
        // <value 1>." For example, value 0 "larger" and value 1 "Chile" give "Its population is
        // larger than Chile."
        HintType.POPULATION -> {
            var is_ = if (isCorrect) "is" else "is not"
            return buildAnnotatedString {
                append("Its ")
                withStyle(FontOrange) {
                    append("population")
                }
                append(" $is_ ")
                withStyle(FontGreen) {
                    append(hint.value[0])
                }
                append(" than ")
                withStyle(FontGreen) {
                    append("${hint.value[1]}.")
                }
            }
        }

        // Reads "<prefix> directly <value 0> of <value 1>.", so values "north" and "Chile" give
        // "It is directly north of Chile."
        HintType.POSITIONED -> {
            return buildAnnotatedString {
                append("$isOrIsNot directly ")
                withStyle(FontOrange) {
                    append("${hint.value[0]}")
                }
                append(" of ")
                withStyle(FontGreen) {
                    append("${hint.value[1]}.")
                }
            }
        }

        HintType.CURRENCY_SYMBOL -> {
            var is_ = if (isCorrect) "is" else "is not"
            return buildAnnotatedString {
                append("Its currency symbol $is_ ")
                withStyle(FontOrange) {
                    append("${hint.value[0]}.")
                }
            }
        }

        // The wording is inverted here. isCorrect true inserts "not ", giving "Its capital is not
        // the largest city.", while false leaves the orange span empty: "Its capital is the
        // largest city."
        HintType.CAPITAL_NOT_LARGEST -> {
            return buildAnnotatedString {
                append("Its capital is ")
                withStyle(FontOrange) {
                    append(if (isCorrect) "not " else "")
                }
                append("the largest city.")
            }
        }

        HintType.FLAG_SYMBOL -> {
            var has = if (isCorrect) "has" else "does not have"
            // Values containing "stripes" or "stars" are treated as plural and get no article. The
            // case-sensitive substring check means "Stars" would still take the "a" branch.
            if (hint.value[0].contains("stripes") || hint.value[0].contains("stars")) {
                return buildAnnotatedString {
                    append("Its ")
                    withStyle(FontOrange) {
                        append("flag")
                    }
                    append(" $has ")
                    withStyle(FontOrange) {
                        append("${hint.value[0]}")
                    }
                    append(" in it.")
                }
            } else {
                return buildAnnotatedString {
                    append("Its ")
                    withStyle(FontOrange) {
                        append("flag")
                    }
                    append(" $has a ")
                    withStyle(FontOrange) {
                        append("${hint.value[0]}")
                    }
                    append(" in it.")
                }
            }
        }

        HintType.HEMISPHERE -> {
            return buildAnnotatedString {
                append("$isOrIsNot in the ")
                withStyle(FontOrange) {
                    // The suffix is added to the raw value, so "North" becomes "Northern" and
                    // "South" becomes "Southern".
                    append("${hint.value[0]}ern")
                }
                withStyle(FontGreen) {
                    append(" hemisphere.")
                }
            }
        }

        HintType.LANDLOCKED -> {
            return buildAnnotatedString {
                append("$isOrIsNot ")
                withStyle(FontGreen) {
                    append("landlocked.")
                }
            }
        }

        HintType.ORGANIZATION -> {
            // Only these four exact codes are worded as regions, as in "It is part of the APAC
            // region."; every other value is worded as membership of an organization.
            val areas = listOf("EMEA", "APAC", "NAFTA", "MENA")
            if (areas.contains(hint.value[0])) {
                return buildAnnotatedString {
                    append("$isOrIsNot ")
                    withStyle(FontOrange) {
                        append("part of ")
                    }
                    withStyle(FontGreen) {
                        append("the ${hint.value[0]} region.")
                    }
                }
            } else {
                return buildAnnotatedString {
                    // The article sits outside the orange span, which starts with a space, so the
                    // result reads "It is a member of X."
                    append("$isOrIsNot a")
                    withStyle(FontOrange) {
                        append(" member of ")
                    }
                    withStyle(FontGreen) {
                        append(hint.value[0] + ".")
                    }
                }
            }
        }

        // The prefix and "in" are unstyled and only the region name is green, as in "It is not in
        // Oceania."
        HintType.REGION -> {
            return buildAnnotatedString {
                append("$isOrIsNot in ")
                withStyle(FontGreen) {
                    append(hint.value[0] + ".")
                }
            }
        }
    }
}
