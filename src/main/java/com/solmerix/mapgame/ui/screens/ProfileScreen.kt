/*
 * Renders a player profile from a view model taken from a composition local, showing the nickname
 * and join month and controlling when the nickname can be changed. ProfileScreen collects two
 * state flows, so new values from either one recompose the screen. It places the account details
 * inside ProfileSection's bordered card. A local flag opens NicknameChangeSheet, and the sheet's
 * callback clears that flag to close it. ProfileSection is a reusable card that draws an uppercase
 * orange title above the content lambda it receives.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.adaptiveDimensions
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.theme.MGOrange
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.ui.widgets.GameButton
import com.solmerix.mapgame.ui.widgets.NicknameChangeSheet
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun ProfileScreen() {
    // The instance comes from whatever provides LocalLeaderboardViewModel higher in the
    // composition tree, so this screen shares state with any other screen reading the same
    // provider.
    val viewModel = LocalLeaderboardViewModel.current
    // collectAsState subscribes to the flow, and each new emission recomposes this function with
    // the updated leaderboard state.
    val lbState by viewModel.lbState.collectAsState()
    val dim = adaptiveDimensions()
    val currentUser by viewModel.currentUser.collectAsState()

    // The formatter is rebuilt on every recomposition and uses the device locale. With an English
    // locale, a creation date in March 2021 becomes "Mar 2021", which the text below uppercases to
    // "MAR 2021".
    val formatter = SimpleDateFormat("MMM yyyy", Locale.getDefault())
    val formattedDate = formatter.format(currentUser.dateCreated)
    // remember keeps the flag across recompositions but not across configuration changes, so an
    // open sheet is closed after, for example, a rotation.
    var showNicknameSheet by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(dim.baseSpacing * 2),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ProfileSection(title = "Account") {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Row with two columns side by side
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Left column: Nickname
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "NICKNAME",
                            fontSize = 12.sp,
                            fontFamily = tvcdFont
                        )
                        Text(
                            text = currentUser.nickname,
                            color = MGGreen,
                            fontSize = 14.sp,
                            fontFamily = tvcdFont
                        )
                    }

                    // Right column: Playing since
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "PLAYING SINCE",
                            fontSize = 12.sp,
                            fontFamily = tvcdFont
                        )
                        Text(
                            text = formattedDate.uppercase(),
                            color = MGOrange,
                            fontSize = 14.sp,
                            fontFamily = tvcdFont
                        )
                    }
                }

                Divider(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Gray.copy(0.3f)
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The change controls appear only for a user with a userId; when it is null,
                    // this row stays empty.
                    if (currentUser.userId != null) {
                        // canChangeNickname chooses between the active button and a countdown
                        // telling the player how long to wait.
                        if (lbState.canChangeNickname) {
                            GameButton(
                                text = "Change",
                                onClick = { showNicknameSheet = true }
                            )
                        } else {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "Change available in".uppercase(),
                                    fontSize = 10.sp,
                                    fontFamily = tvcdFont
                                )
                                // hoursRemaining is shown as given with an "h" suffix, so a value
                                // of 5 reads "5h"; no rounding or formatting is applied here.
                                Text(
                                    text = "${lbState.hoursRemaining}h",
                                    color = Color(0xFFFFA500), // Orange
                                    fontSize = 14.sp,
                                    fontFamily = tvcdFont
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet is composed after the Column, only while the flag is true. Its dismiss callback
    // sets the flag to false, which removes the sheet on the next recomposition.
    if (showNicknameSheet) {
        NicknameChangeSheet { showNicknameSheet = false }
    }
}

@Composable
fun ProfileSection(
    title: String,
    content: @Composable () -> Unit
) {
    // Modifier order matters here. The border and background share the same 8dp rounded shape, and
    // padding comes last so the content sits 16dp inside the filled area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color.White, RoundedCornerShape(8.dp))
            .background(
                color = Color(0xFF2D2D2D),
                shape = RoundedCornerShape(8.dp)
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title.uppercase(),
            color = MGOrange,
            fontSize = 16.sp,
            fontFamily = tvcdFont
        )
        // The fixed 16dp gap separates the title from the content, whatever that content is.
        Spacer(modifier = Modifier.height(16.dp))
        // The caller's lambda is placed in this Column, so its items stack below the title with
        // top alignment.
        content()
    }
}
