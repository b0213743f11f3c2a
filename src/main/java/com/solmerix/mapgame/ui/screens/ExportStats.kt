package com.solmerix.mapgame.ui.screens

import androidx.compose.runtime.MutableState
import com.solmerix.mapgame.viewmodel.TransferStatsManager

private suspend fun exportStats(
    transferStatsManager: TransferStatsManager,
    exportCode: MutableState<String?>,
    exportLink: MutableState<String?>,
    isExportDataReady: MutableState<Boolean>,
    showExportSheet: MutableState<Boolean>
) {
    val code = transferStatsManager.exportStatsToFirestore()
    // On null nothing changes: the sheet stays hidden and any earlier code and link remain.
    if (code != null) {
        exportCode.value = code
        val link = transferStatsManager.generateStatsUniversalLink(code)
        exportLink.value = link
        // The flags are set only after both code and link, so the sheet never opens without them.
        isExportDataReady.value = true
        showExportSheet.value = true
    }
}
