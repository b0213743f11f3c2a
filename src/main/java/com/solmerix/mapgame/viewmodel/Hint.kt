package com.solmerix.mapgame.viewmodel

import androidx.compose.ui.text.AnnotatedString
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Hint to some country in a quiz
 */
@Serializable
class Hint(
    var type: HintType,
    var value: List<String>,
) {
    @Transient var readable: AnnotatedString? = null

    /**
     * sets the readable of the hint based of the type and value
     */
    init {
        // Built once here, so later changes to type or value leave it stale.
        readable = com.solmerix.mapgame.data.makeHintReadable(com.solmerix.mapgame.data.Hint(com.solmerix.mapgame.data.HintType.valueOf(type.name), value))
    }
}
