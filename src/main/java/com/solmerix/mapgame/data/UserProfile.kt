/*
 * Mutable user profile holding identity, nickname, creation date, an optional backup code and
 * twist progress; default() builds a fresh profile with a generated nickname.
 */
package com.solmerix.mapgame.data

import java.util.Date

data class UserProfile(
    var userId: String? = null,
    var nickname: String,
    var dateCreated: Date,
    var backupCode: String? = null,
    var isDefaultNickname: Boolean,
    var twistStats: TwistStats = TwistStats(),
    var unlockedTwists: Set<Twist> = setOf(),
    var hasTwistsAvailable: Boolean = false
) {
    companion object {
        /**
         * Each call stamps the current time and marks the nickname as default, while userId and
         * backupCode start null.
         */
        fun default() = UserProfile(
            userId = null,
            nickname = NicknameGenerator.generateDefaultNickname(),
            dateCreated = Date(),
            backupCode = null,
            isDefaultNickname = true,
            twistStats = TwistStats(),
            unlockedTwists = setOf(),
            hasTwistsAvailable = false
        )
    }
}
