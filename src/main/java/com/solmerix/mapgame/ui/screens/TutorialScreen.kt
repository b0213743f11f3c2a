/*
 * Renders the in-app help page as one scrolling column of static text: how a game is scored, the
 * three game modes, twists and a set of questions with answers. Spacing everywhere is a multiple
 * of the baseSpacing value from adaptiveDimensions, so the whole page scales with that one number.
 * The only live parts are the daily-mode icon, picked at composition from a date-derived number,
 * and a countdown at the bottom that receives the screen's lifecycle. Nothing is stored or sent
 * back to a caller, so the screen can be shown at any point without setup.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.solmerix.mapgame.MgBorderStatus
import com.solmerix.mapgame.R
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.widgets.CountdownTimer
import com.solmerix.mapgame.ui.widgets.MGBorder
import com.solmerix.mapgame.utils.getDateNumberForCalendarIcon
import com.solmerix.mapgame.utils.getDrawableModeIcon

/**
 * Takes no parameters and holds no state of its own beyond the scroll position, so callers only
 * need to place it inside a themed composition where MaterialTheme, LocalContext and
 * LocalLifecycleOwner are provided.
 */
@Composable
fun TutorialScreen() {
    // Fraction of the row's available width given to each mode icon; for example, with 360dp
    // available the icon is 72dp wide, and the mode title takes the space after the spacer.
    val imageScale = 0.2f

    // Remembered so the reader keeps their place when the column recomposes, such as when the
    // countdown below updates.
    val scrollState = rememberScrollState()
    // Read here from the composition rather than inside the row so the same Lifecycle object is
    // handed to CountdownTimer further down.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Every gap below is baseSpacing times 1, 2 or 4; if baseSpacing were 8dp, section breaks
    // would be 32dp and line gaps 8dp.
    val dimensions = adaptiveDimensions()

    // Padding is applied before verticalScroll, so the margin stays fixed around the viewport and
    // the content scrolls inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(dimensions.baseSpacing * 2)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // The column aligns children to Start, so section titles opt out one by one with
        // align(CenterHorizontally).
        Text("How to play", textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = dimensions.baseSpacing * 2).align(Alignment.CenterHorizontally), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary,)
        Text("- Every day you get a new country to guess.")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing))
        Text("- You have 10 guesses. After every guess you make, you get a new hint for the country.")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing))
        Text("- At the end of the game, you get points depending on:")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing))
        // A nested column with start padding indents the scoring bullets relative to the lines
        // above them.
        Column(
            modifier = Modifier.padding(start = dimensions.baseSpacing * 2),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("· If you found the hidden country.")
            Spacer(modifier = Modifier.height(dimensions.baseSpacing))
            Text("· How many hints you used.")
            Spacer(modifier = Modifier.height(dimensions.baseSpacing))
            Text("· How fast you were.")
            Spacer(modifier = Modifier.height(dimensions.baseSpacing))
            Text("· The accuracy of your guesses based on the provided hints.")
        }
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))
        // The row fills the width so that Arrangement.Center can centre the bordered tip; without
        // fillMaxWidth the row would wrap its content and sit at the start edge.
        Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
            // MgBorderStatus.NONE is passed here and in the later tip box, so both use the same
            // border styling.
            MGBorder(
                status = MgBorderStatus.NONE
            ) {
                Text(
                    text = "Think smart and make each guess count!",
                    modifier = Modifier.padding(dimensions.baseSpacing),
                    textAlign = TextAlign.Center
                )
            }
        }

        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 4))
        Text("Game Modes", textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary,)

        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))

        // Each mode heading is an icon plus a title centred vertically on each other; the three
        // rows differ only in the drawable and the title text.
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The daily icon comes from getDrawableModeIcon, given the current Context and the
            // number from getDateNumberForCalendarIcon, whereas Practice and Ranked use fixed
            // drawables. contentDescription is null because the title beside it already names the
            // mode.
            Image(
                painter = painterResource(getDrawableModeIcon(LocalContext.current, getDateNumberForCalendarIcon())),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(imageScale)
            )
            Spacer(modifier = Modifier.width(dimensions.baseSpacing * 2))

            Text(
                text = "Today's game",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
        }

        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))
        Text("Everyone in the world gets the same country to guess each day! Compare your score with friends and compete on the daily leaderboard. A new challenge awaits you every day at midnight.")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 4))

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.practice_icon),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(imageScale)
            )
            Spacer(modifier = Modifier.width(dimensions.baseSpacing * 2))

            Text(
                text = "Practice",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
        }

        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))
        Text("Want to improve your geography skills? Practice mode lets you play unlimited games with random countries. Perfect for learning and having fun without the pressure of competition")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 4))

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.ranked_icon),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(imageScale)
            )
            Spacer(modifier = Modifier.width(dimensions.baseSpacing * 2))

            Text(
                text = "Ranked",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
        }

        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))
        Text("Test your skills in a series of three consecutive games! Your combined score will be added to the global leaderboard. Can you reach the top? Play once per day to improve your ranking.")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))
        // spacedBy gives the same one-baseSpacing gap between bullets that the scoring list builds
        // with explicit Spacers.
        Column(
            modifier = Modifier.padding(start = dimensions.baseSpacing * 2),
            verticalArrangement = Arrangement.spacedBy(dimensions.baseSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            Text("· Play 3 random games in a row")
            Text("· Your final score is the average of all three games")
            Text("· Compete with players worldwide")
        }
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 4))
        // Same centred title styling as the other sections, but with no bottom padding; the spacer
        // after it supplies the gap instead.
        Text("Twists", textAlign = TextAlign.Center, modifier = Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary,)

        Spacer(modifier = Modifier.height(dimensions.baseSpacing*2))
        Text("Twists are special modifiers that add an extra layer of challenge and fun to the game.")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing))
        Text("After playing at least 3 Ranked games, you will be able to start unlocking Twists.")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing))
        Text("To unlock a twist, you must meet some game-related requirements.")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))
        Text("Example:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))

        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = dimensions.baseSpacing),
            shape = RoundedCornerShape(12.dp),
            color = Color.White.copy(alpha = 0.1f),
        ) {
        }

        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))

        // Unlike the first tip, this box is not wrapped in a centring row, so it sits at the
        // column's Start alignment.
        MGBorder(
            status = MgBorderStatus.NONE
        ) {
            Text(
                text = "Playing games with Twists will give you bonus points, allowing for scores higher than 100,000!",
                modifier = Modifier.padding(dimensions.baseSpacing),
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 4))
        // Here the title has bottom padding and is also followed by a double spacer, which makes
        // the gap under the heading larger than under the other section titles.
        Text("Frequently Asked Questions", color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = dimensions.baseSpacing * 2).align(Alignment.CenterHorizontally), style = MaterialTheme.typography.titleSmall)

        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))

        // Each question uses the primary colour and headlineSmall so it stands apart from its
        // plain answer text.
        Text(
            text = "How should I interpret hints like \"The country is west/east/north/south of X\"?",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.height(dimensions.baseSpacing))
        Text("These hints suggest the general direction of the mystery country from country X on a map (using the Winkel Tripel projection). For instance, if the hint says a country is west of India, possibilities include the United States, Cuba, Oman, and others.")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))

        Text(
            text = "Which countries could be the game's mystery country?",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.height(dimensions.baseSpacing))
        Text("Smaller countries like Dominica, Bahamas, Kiribati, and others, are excluded. Generally, if its name is shown on the map, it could be the mystery country.")
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))

        Text(
            text = "I clicked on a country that matches all the hints, but didn't win. Why?",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.height(dimensions.baseSpacing))
        Text("It sounds like you were close! Although the country you selected might meet all the hints, it isn't the specific country we chose for today. But don't worry, you'll still earn plenty of points for each hint your selection matches.")
        // A single gap follows this answer, where the earlier answers are followed by a double
        // one.
        Spacer(modifier = Modifier.height(dimensions.baseSpacing))

        Text(
            text = "When will I get a new daily game?",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.height(dimensions.baseSpacing)) // Spazio tra domanda e risposta

        Text("You'll receive a new game daily at midnight per your local timezone.")

        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 2))

        // fillMaxSize lets the horizontally centred arrangement place the label and timer in the
        // middle of the page width.
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("New daily game in:", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.headlineSmall)
            Spacer(modifier = Modifier.width(dimensions.baseSpacing))
            // The timer gets the lifecycle captured at the top of the screen rather than reading
            // it itself.
            CountdownTimer(lifecycle)
        }

        // Trailing space so the countdown is not flush with the bottom edge when scrolled to the
        // end.
        Spacer(modifier = Modifier.height(dimensions.baseSpacing * 4))
    }
}
