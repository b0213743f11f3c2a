/*
 * Shows a live countdown to the next local midnight as HH:MM:SS text, refreshed once per second
 * while the given lifecycle is resumed. A lifecycle observer starts a looping coroutine on resume
 * and cancels it on pause. Each pass of the loop recomputes the remaining time and writes it into
 * Compose state. A disposable effect registers the observer, and on disposal it removes the
 * observer and cancels any running loop.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.concurrent.TimeUnit

@Composable
fun CountdownTimer(
    lifecycle: Lifecycle,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.headlineSmall,
    color: Color = MaterialTheme.colorScheme.tertiary
) {

    // Starts empty, so the text shows nothing until the first tick after a resume.
    var timeText by remember { mutableStateOf("") }

    // Shared by the observer and the onDispose block, so whichever runs can cancel the loop that
    // is currently active.
    var job: Job? = null

    // Keyed on lifecycle, so a new observer is built only when a different lifecycle is passed in.
    val observer = remember(lifecycle) {
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // The scope is not tied to the composition, so only pause or disposal stops
                    // this loop; the Main dispatcher keeps state writes on the main thread.
                    job = CoroutineScope(Dispatchers.Main).launch {
                        while (isActive) {
                            // Get the current time
                            val calendar = Calendar.getInstance()

                            // Set the calendar to the next day
                            calendar.add(Calendar.DATE, 1)

                            // Set the calendar to the beginning of the day
                            calendar.set(Calendar.HOUR_OF_DAY, 0)
                            calendar.set(Calendar.MINUTE, 0)
                            calendar.set(Calendar.SECOND, 0)

                            // Calculate the difference between the current time and the next day
                            val diffInMillis: Long =
                                calendar.timeInMillis - Calendar.getInstance().timeInMillis

                            // Convert the difference to hours, minutes, and seconds
                            val hours = TimeUnit.MILLISECONDS.toHours(diffInMillis)
                            // Example: a diff of 5,025,000 ms gives 1 hour, then 83 − 60 = 23
                            // minutes, then 5025 − 3600 − 1380 = 45 seconds, shown as "01:23:45".
                            val minutes =
                                TimeUnit.MILLISECONDS.toMinutes(diffInMillis) - TimeUnit.HOURS.toMinutes(
                                    hours
                                )
                            val seconds =
                                TimeUnit.MILLISECONDS.toSeconds(diffInMillis) - TimeUnit.HOURS.toSeconds(
                                    hours
                                ) - TimeUnit.MINUTES.toSeconds(minutes)

                            // Format the time to always show two digits
                            val formattedHours = String.format("%02d", hours)
                            val formattedMinutes = String.format("%02d", minutes)
                            val formattedSeconds = String.format("%02d", seconds)

                            // Show the time until the next day
                            timeText = "$formattedHours:$formattedMinutes:$formattedSeconds"

                            // Wait for a second before updating the time again
                            delay(1000)
                        }
                    }
                }

                // The next ON_RESUME launches a fresh loop.
                Lifecycle.Event.ON_PAUSE -> {
                    job?.cancel()
                }

                else -> {}
            }
        }
    }
    DisposableEffect(lifecycle) {
        // A newly added observer is sent the events up to the current state, so an already-resumed
        // lifecycle starts the loop at once.
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Stops the loop even when no ON_PAUSE arrived before disposal.
            job?.cancel()
        }
    }
    // Recomposes each time the loop writes a new timeText.
    Text(
        text = timeText,
        modifier = modifier,
        color = color,
        style = style
    )
}
