/*
 * Holds a mutable user profile whose dateCreated defaults to construction time and whose userId
 * may be null.
 */
package com.solmerix.mapgame.data

import java.util.Date

data class LegacyUserProfile(
    var userId: String? = null,
    var nickname: String = "",
    var dateCreated: Date = Date(),
    var backupCode: String? = null)
