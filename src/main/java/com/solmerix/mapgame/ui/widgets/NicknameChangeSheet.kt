/*
 * Shows a bottom sheet where the player types a new nickname, checks it as they type, and saves
 * the trimmed text through the leaderboard view model taken from the composition local.
 * NicknameChangeSheet holds all the state (the text, the saving, error and success flags, and the
 * error message). It passes values and callbacks down to NicknameChangeView, which only draws them
 * and reports edits and the Save tap. The save runs in a coroutine tied to the sheet, and its
 * Result decides whether SuccessView replaces the form or an error dialog appears over it.
 */
package com.solmerix.mapgame.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solmerix.mapgame.ui.theme.MGGreen
import com.solmerix.mapgame.ui.theme.tvcdFont
import com.solmerix.mapgame.viewmodel.LeaderboardViewModel
import com.solmerix.mapgame.viewmodel.LocalLeaderboardViewModel
import kotlinx.coroutines.launch

// MARK: - Nickname Change Sheet

@Composable
fun NicknameChangeSheet(
    onDismiss: () -> Unit,
) {
    // These five states are remembered inside this composable, so they start over from empty and
    // false each time the sheet enters composition again.
    val nicknameState = remember { mutableStateOf("") }
    val isSavingState = remember { mutableStateOf(false) }
    val showErrorState = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf("") }
    val showSuccessState = remember { mutableStateOf(false) }

    val viewModel: LeaderboardViewModel = LocalLeaderboardViewModel.current
    // The collected user supplies the id sent with the save, the current nickname used to block an
    // unchanged submit, and the name shown after success.
    val userState = viewModel.currentUser.collectAsState()
    val coroutineScope = rememberCoroutineScope()

    // Validation runs on the trimmed text, so edge spaces never count toward the 4..20 length. For
    // example, "  abc  " trims to "abc" (3 characters) and fails, while "a bc" passes because the
    // pattern allows inner spaces. It is the same rule the view model checks before saving.
    val isValid = remember(nicknameState.value) {
        val trimmed = nicknameState.value.trim()
        // The class allows letters, digits, underscore, space and hyphen; the hyphen sits last so
        // it is literal, and {4,20} repeats the length bound checked beside it.
        val regex = "^[a-zA-Z0-9_ -]{4,20}$".toRegex()
        trimmed.length in 4..20 && regex.matches(trimmed)
    }

    // Save stays disabled during a save and when the trimmed text equals the current nickname. For
    // example, with current nickname "Rover", typing "Rover " trims to "Rover" and cannot be
    // submitted.
    val canSubmit = remember(isValid, isSavingState.value, nicknameState.value) {
        isValid && !isSavingState.value && nicknameState.value.isNotEmpty() &&
                nicknameState.value.trim() != userState.value.nickname
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // After a successful save the form is replaced, and the name shown comes from the view
            // model's current user rather than from the typed text.
            if (showSuccessState.value) {
                SuccessView(
                    nickname = userState.value.nickname,
                    onDismiss = onDismiss,
                    sheetState = rememberModalBottomSheetState()
                )
            } else {
                NicknameChangeView(
                    newNickname = nicknameState.value,
                    onNicknameChange = { nicknameState.value = it },
                    isValid = isValid,
                    isSaving = isSavingState.value,
                    canSubmit = canSubmit,
                    onSubmit = {
                        val userId = userState.value.userId
                        if (userId == null) {
                            // When there is no user id, the error shows without the saving flag
                            // ever being set, so the field and button stay usable.
                            errorMessageState.value = "User ID not found. Please try again."
                            showErrorState.value = true
                            return@NicknameChangeView
                        }

                        isSavingState.value = true
                        coroutineScope.launch {
                            // The text is read again inside the coroutine; the field is disabled
                            // while saving, so it still holds the value that passed validation.
                            val trimmedNickname = nicknameState.value.trim()

                            // Both branches clear the saving flag. A failure whose exception has
                            // no message falls back to a generic text, and the typed nickname is
                            // kept so the player can retry.
                            viewModel.updateNickname(userId, trimmedNickname).fold(
                                onSuccess = {
                                    isSavingState.value = false
                                    showSuccessState.value = true
                                },
                                onFailure = { error ->
                                    errorMessageState.value = error.message ?: "Failed to update nickname"
                                    showErrorState.value = true
                                    isSavingState.value = false
                                }
                            )
                        }
                    }
                )
            }
        }

        // The dialog is drawn inside the sheet on top of the form; OK and outside taps only hide
        // it and leave the input as it was.
        if (showErrorState.value) {
            AlertDialog(
                onDismissRequest = { showErrorState.value = false },
                confirmButton = {
                    Button(
                        onClick = { showErrorState.value = false }
                    ) {
                        Text("OK")
                    }
                },
                title = { Text("Error") },
                text = { Text(errorMessageState.value) }
            )
        }
    }
}

/**
 * Shows the confirmation with the new name in the game font; both Done and dismissing this sheet
 * call the same onDismiss that closes the parent sheet.
 */
@Composable
fun SuccessView(
    nickname: String,
    onDismiss: () -> Unit,
    sheetState: SheetState
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "🎉",
                fontSize = 48.sp
            )

            Text(
                "Nickname Updated!",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )

            Text(
                "Your nickname has been successfully changed to:",
                textAlign = TextAlign.Center
            )

            Text(
                nickname,
                modifier = Modifier
                    .padding(16.dp)
                    .background(Color.LightGray.copy(alpha = 0.1f))
                    .padding(16.dp),
                color = MGGreen,
                fontFamily = tvcdFont,
                style = MaterialTheme.typography.headlineSmall
            )

            Text(
                "All your existing scores have been updated with the new nickname.",
                textAlign = TextAlign.Center
            )

            GameButton(
                text = "Done",
                onClick = onDismiss
            )
        }
    }
}

/**
 * Holds no state of its own: every value comes from the caller, and every edit or tap goes back
 * through the callbacks.
 */
@Composable
fun NicknameChangeView(
    newNickname: String,
    onNicknameChange: (String) -> Unit,
    isValid: Boolean,
    isSaving: Boolean,
    canSubmit: Boolean,
    onSubmit: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Input is frozen while a save runs. The error styling needs non-empty invalid text, so an
        // empty field never shows as an error.
        TextField(
            value = newNickname,
            onValueChange = onNicknameChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving,
            label = { Text("New Nickname") },
            isError = !isValid && newNickname.isNotEmpty()
        )

        // The hint follows the same condition as the field's error state, so both appear and
        // disappear together.
        if (!isValid && newNickname.isNotEmpty()) {
            Text(
                "4-20 characters: letters, numbers, spaces, hyphens, underscores only",
                color = Color.Red,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // The spinner follows the same isSaving flag that disables the field, so progress shows
        // exactly while input is locked.
        if (isSaving) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CircularProgressIndicator()
                Text("Updating nickname...", style = MaterialTheme.typography.labelSmall)
            }
        }

        // This notice is text only; nothing in this composable checks the time since the last
        // change.
        Text(
            "You can only change your nickname once every 24 hours.",
            style = MaterialTheme.typography.labelSmall
        )

        // Because canSubmit is false while isSaving is true, Save cannot start a second update
        // before the first finishes.
        GameButton(
            modifier = Modifier.fillMaxWidth(),
            text = "Save",
            onClick = onSubmit,
            enabled = canSubmit
        )
    }
}
