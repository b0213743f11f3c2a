/*
 * Runs a stats import and turns its outcome into UI state flags. On success it closes the confirm
 * dialog and shows the success sheet a second later. On failure it shows the failure sheet and
 * records an ImportError. The finally block closes the dialog in every case.
 */
package com.solmerix.mapgame.ui.screens

import androidx.compose.runtime.MutableState
import com.solmerix.mapgame.viewmodel.ImportException
import com.solmerix.mapgame.viewmodel.TransferStatsManager
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

suspend fun runTransferImport(
  transferStatsManager: TransferStatsManager,
  codeToImport: MutableState<String>,
  idToImport: String?,
  showConfirmImportDialog: MutableState<Boolean>,
  showImportSuccessSheet: MutableState<Boolean>,
  showImportFailureSheet: MutableState<Boolean>,
  errorType: MutableState<ImportError?>,
) {
  try {
    // An empty code falls back to idToImport. If that is null, the NullPointerException from !!
    // ends in the generic catch.
    val idOrCodeToImport =
      codeToImport.value.ifEmpty { idToImport!! }
    transferStatsManager.importStats(idOrCodeToImport)
    showConfirmImportDialog.value = false
    delay(1.seconds)
    showImportSuccessSheet.value = true
  } catch (e: ImportException) {
    showImportFailureSheet.value = true
    errorType.value =
      when (e.message) {
        "Document not found" -> ImportError.DocumentNotFound
        "Invalid code format" -> ImportError.InvalidCode
        "Failed to parse document" -> ImportError.InvalidData
        else -> ImportError.Generic
      }
  } catch (e: Exception) {
    showImportFailureSheet.value = true
    errorType.value = ImportError.Generic
  } finally {
    // Always dismiss the confirmation dialog
    showConfirmImportDialog.value = false
  }
}
