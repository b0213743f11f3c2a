package com.solmerix.mapgame.viewmodel

import kotlinx.serialization.Serializable

/**
 * Reply of the changeNickname function. The default Json rejects keys other than success.
 */
@Serializable
data class NicknameChangeResponse(
    val success: Boolean
)
