package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.ui.theme.boldFont

/**
 * Held in an object, so each lambda is built once and the same instance is passed on every use
 * instead of a fresh one per call.
 */
object ComposableSingletons {
        /**
         * The ColumnScope receiver lets callers pass this as a Column content slot; the inner
         * Column still applies its own full width, padding and centering.
         */
        internal val importSuccessLambda: @Composable (ColumnScope.() -> Unit) =
            @Composable  {
                Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "🎉 Stats data imported!",
                    fontSize = 20.sp,
                    fontFamily = boldFont
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "You can now continue playing MapGame from the app.",
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Keep on playing and improving your stats!",
                    fontSize = 20.sp,
                    fontFamily = boldFont,
                    textAlign = TextAlign.Center
                )
                // The 32dp trailing gap, double the 16dp between lines, separates this block from
                // whatever the caller places after it.
                Spacer(modifier = Modifier.height(32.dp))
            }
            }

        /**
         * Keeps the same layout and spacing as importSuccessLambda, so either result shows in the
         * same slot.
         */
        internal val importFailedLambda: @Composable (ColumnScope.() -> Unit) =
            @Composable  {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "👎 Stats data import failed!",
                        fontSize = 20.sp,
                        fontFamily = boldFont
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Something went wrong while importing your stats data.",
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Please contact me at help@support.example for help.",
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(32.dp))
                }
            }

    }
