/*
 * Uploads cached sessions, then offline twist updates, the second only after the first returns.
 */
package com.solmerix.mapgame.viewmodel

internal class UploadSessionsAndTwistUpdates(private val model: LeaderboardViewModel) {
    suspend operator fun invoke() {
        model.uploadCachedSessions()
        model.uploadOfflineTwistUpdates()
    }
}
