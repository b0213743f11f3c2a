/*
 * Shows a scrollable month calendar of played days and, when a day is tapped, a bottom sheet with
 * that day's game result. GameCalendarTab reads the won and lost dates from the StatsManager and
 * gives each cell two flags for Day to draw. A tap on a day of the shown month looks up that
 * date's game and stores it, with the date, in remembered state. Setting showSheet to true then
 * composes DayResultSheet, which renders GameRepresentation or a missed-day message. Dismissing
 * the sheet only resets showSheet, so the last selection stays until the next tap replaces it.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kizitonwose.calendar.compose.VerticalCalendar
import com.kizitonwose.calendar.compose.rememberCalendarState
import com.kizitonwose.calendar.core.CalendarDay
import com.kizitonwose.calendar.core.CalendarMonth
import com.kizitonwose.calendar.core.DayPosition
import com.kizitonwose.calendar.core.daysOfWeek
import com.solmerix.mapgame.data.Game
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.theme.boldFont
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.GuessResultIcon
import com.solmerix.mapgame.ui.widgets.TwistsRow
import com.solmerix.mapgame.utils.getLocaleInt
import com.solmerix.mapgame.viewmodel.StatsManager
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameCalendarTab(statsManagerRef: StatsManager) {
    // Both collections are read again on every recomposition, and each day cell tests its date
    // against them with `in`.
    val daysWon = statsManagerRef.getDaysWon()
    val daysLost = statsManagerRef.getDaysLost()

    // Each remembered value is computed once for this composition, so the range stays fixed while
    // the tab is shown even if the clock passes a month boundary.
    val currentMonth = remember { YearMonth.now() }
    val startMonth =
        remember { YearMonth.of(2023, 8) }
    // The range ends one month after the current one, so the next month can be scrolled to and its
    // days are drawn without results.
    val endMonth = remember { currentMonth.plusMonths(1) }
    // The header row and the grid both use this list, so the grid's first column starts on the
    // same weekday as the title row.
    val daysOfWeek = daysOfWeek()


    // The calendar opens on the current month; earlier months down to startMonth are reached by
    // scrolling.
    val state = rememberCalendarState(
        startMonth = startMonth,
        endMonth = endMonth,
        firstVisibleMonth = currentMonth,
        firstDayOfWeek = daysOfWeek.first()
    )

    // With skipPartiallyExpanded false, the sheet may stop at a partially expanded height before
    // opening fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    val showSheet = remember { mutableStateOf(false) }
    val selectedGame = remember { mutableStateOf<Game?>(null) }
    val selectedDate = remember { mutableStateOf(LocalDate.now()) }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        VerticalCalendar(
            state = state,
            contentPadding = PaddingValues(8.dp),
            dayContent = { day ->
                val isWinningDay = day.date in daysWon
                val isLosingDay = day.date in daysLost
                Day(day, isWinningDay, isLosingDay) {
                    // Leading and trailing cells that belong to neighbouring months are still
                    // clickable, but this check makes a tap on them do nothing.
                    if (day.position == DayPosition.MonthDate) {
                        selectedGame.value = statsManagerRef.getGameFromDate(day.date)
                        selectedDate.value = day.date
                        showSheet.value = true
                    }
                }
            },
            monthHeader = { month ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically

                ) {
                    // Builds a header such as a full month name followed by a space and the year,
                    // using the device's default locale.
                    Text(
                        text = month.yearMonth.month.getDisplayName(TextStyle.FULL, Locale.getDefault()) + " ${month.yearMonth.year}",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(8.dp))
                DaysOfWeekTitle(daysOfWeek = daysOfWeek)
            }
        )
    }
    // The sheet exists only while showSheet is true; sheetState is created outside this block, so
    // it outlives each opening.
    if (showSheet.value) {
        DayResultSheet(
            selectedGame.value,
            selectedDate.value,
            onDismissRequest = { showSheet.value = false },
            sheetState = sheetState,
        )
    }
}

@Composable
fun DaysOfWeekTitle(daysOfWeek: List<DayOfWeek>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each name gets weight 1f, so the seven labels share the row equally and line up with the
        // seven day cells below.
        for (dayOfWeek in daysOfWeek) {
            Text(
                text = dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.getDefault()),
                modifier = Modifier.weight(1f),
                color = Color.White,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun Day(
    day: CalendarDay,
    isWinningDay: Boolean,
    isLosingDay: Boolean,
    onTap: () -> Unit
) {
    // Only days of the shown month that have a result get the translucent primary circle; all
    // other cells stay transparent.
    val color =
        if (day.position == DayPosition.MonthDate && (isWinningDay || isLosingDay)) MaterialTheme.colorScheme.primary.copy(
            alpha = 0.8f
        ) else Color.Transparent
    // Padding comes before clickable, so the tap area is the cell minus its 4.dp margin, and the
    // aspect ratio keeps every cell square.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .padding(4.dp)
            .clickable(onClick = onTap),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(50))
                .background(color),
            contentAlignment = Alignment.Center
        ) {
            // Days from neighbouring months are still laid out but drawn transparent, so the grid
            // keeps its shape without showing their numbers.
            Text(
                text = day.date.dayOfMonth.toString(),
                color = if (day.position == DayPosition.MonthDate) MaterialTheme.colorScheme.onBackground else Color.Transparent
            )
        }

        // The badge sits in the top-end corner; if a date were in both sets, isWinningDay would
        // make it show as correct.
        if ((isWinningDay || isLosingDay) && day.position == DayPosition.MonthDate) {
            Box(modifier = Modifier
                .align(alignment = Alignment.TopEnd)
                .padding(1.dp), contentAlignment = Alignment.TopStart) {
                GuessResultIcon(correct = isWinningDay, size = 16.dp)
            }
        }
    }
}

/**
 * A null game is taken to mean no game was played on dateToShow, and the sheet then shows the
 * missed-day text instead of a result.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DayResultSheet(
    game: Game?,
    dateToShow: LocalDate,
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
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (game != null) {
                GameRepresentation(game = game, dateToShow = dateToShow)
            } else {
                Text(
                    text = "You missed playing on this day.",
                    fontSize = 20.sp,
                    fontFamily = boldFont
                )
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Lays out a header with the game number and date, the win or loss banner, the target country, any
 * twists, the guesses and finally the score.
 */
@Composable
fun GameRepresentation(game: Game, dateToShow: LocalDate) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = "Game #${game.gameNumber}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The date part comes from LocalDate's toString, which is ISO yyyy-MM-dd, after a
            // short weekday name in the default locale.
            Text(
                text = " ${dateToShow.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())}, ${dateToShow.toJavaLocalDate()}",
                fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(24.dp))
        if (game.didWin) {
            Text(
                text = "You won!",
                color = MGGreen,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = tvcdFont,
                textAlign = TextAlign.Center
            )
        } else {
            Text(
                text = "You lost!",
                color = MGOrange,
                textAlign = TextAlign.Center,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = tvcdFont
            )
        }
        Spacer(Modifier.height(32.dp))
        if (game.didWin) {
            Text(
                text = buildAnnotatedString {
                    append("You found ")
                    withStyle(style = SpanStyle(color = MGGreen)) {
                        append(game.countryToGuess)
                    }
                    // game.time is treated as milliseconds and turned into words by
                    // convertMillisToDisplayString.
                    append(" in ${convertMillisToDisplayString(game.time)}.")
                },
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        } else {
            Text(
                text = buildAnnotatedString {
                    append("You didn't find ")
                    withStyle(style = SpanStyle(color = MGOrange)) {
                        append(game.countryToGuess)
                    }
                    append(".")
                },
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        // The spacer sits inside this check, so a game without twists leaves no extra gap.
        if (game.twists.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            TwistsRow(game.twists, Modifier, 25.dp, 10.dp)
        }
        Spacer(Modifier.height(16.dp))
        // A won game's last entry is the country found, so only the ones before it are listed; a
        // lost game lists every guess. Only a win on the first entry says so; a lost game with no
        // guesses shows neither.
        if (game.guesses.size > 1 || (!game.didWin && game.guesses.isNotEmpty())) {
            // For a win with guesses [A, B, C], the end index is 3 - 1 = 2, giving "Guesses: A,
            // B."; for a loss with [A, B], the end index is 2, giving "Guesses: A, B."
            Text(
                text = "Guesses: ${
                    game.guesses.subList(0, game.guesses.size - if (game.didWin) 1 else 0).joinToString(", ")
                }.",
                textAlign = TextAlign.Center
            )
        } else if (game.didWin) {
            Text(text = "You found it on your first try! \uD83C\uDF89", textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "${getLocaleInt(game.score)} points",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = tvcdFont
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Builds a LocalDate from the receiver's epoch day, so the result is the same calendar date as the
 * receiver.
 */
fun LocalDate.toJavaLocalDate(): LocalDate = LocalDate.ofEpochDay(toEpochDay())

/**
 * Converts whole seconds and drops any leftover milliseconds. For 3,725,000 ms this gives 3725 s,
 * then 5 seconds, 62 % 60 = 2 minutes and 1 hour, returning "1 hours, 2 minutes, and 5 seconds".
 * For 120,000 ms it returns "2 minutes", and for 59,999 ms it returns "59 seconds".
 */
fun convertMillisToDisplayString(millis: Long): String {
    val seconds = (millis / 1000).toInt() % 60
    val minutes = (millis / 1000).toInt() / 60 % 60
    val hours = (millis / 1000).toInt() / 60 / 60

    // Once hours is nonzero, all three parts are printed even when minutes or seconds are zero.
    if (hours > 0) {
        return "$hours hours, $minutes minutes, and $seconds seconds"
    } else if (minutes > 0 && seconds == 0) {
        return "$minutes minutes"
    } else if (minutes > 0) {
        return "$minutes minutes and $seconds seconds"
    }
    return "$seconds seconds"
}
