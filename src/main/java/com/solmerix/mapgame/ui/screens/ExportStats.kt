/*
 * Exports stats to Firestore, and only when a non-null code returns, passes the code and its
 * universal link to the callbacks, then marks the data ready and opens the export sheet.
 */
package com.solmerix.mapgame.ui.screens

import com.solmerix.mapgame.viewmodel.TransferStatsManager

suspend fun runExport(
    transferStatsManager: TransferStatsManager,
    exportLink: (String) -> Unit,
    exportCode: (String) -> Unit,
    isExportDataReady: (Boolean) -> Unit,
    showExportSheet: (Boolean) -> Unit
) {
    val code = transferStatsManager.exportStatsToFirestore()
    if (code != null) {
        exportCode(code)
        val link = transferStatsManager.generateStatsUniversalLink(code)
        exportLink(link)
        isExportDataReady(true)
        showExportSheet(true)
    }
}
