package com.solmerix.mapgame.viewmodel

import kotlinx.serialization.Serializable

/**
 * Body of the POST to the changeNickname function.
 */
@Serializable
data class NicknameChangeRequest(
    val userId: String,
    val newNickname: String
)
