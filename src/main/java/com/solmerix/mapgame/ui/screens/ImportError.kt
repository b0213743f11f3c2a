/*
 * Lists the failures a stats import can report, each mapped to a fixed user-facing message.
 */
package com.solmerix.mapgame.ui.screens

sealed class ImportError {
    data object InvalidCode : ImportError()
    data object DocumentNotFound : ImportError()
    data object InvalidData : ImportError()
    data object Generic : ImportError()

    /**
     * The when covers every subclass without an else, so adding a new case will not compile until
     * it gets a message here.
     */
    val message: String
        get() = when (this) {
            is InvalidCode -> "Invalid code format. Please check the code and try again."
            is DocumentNotFound -> "Stats data not found. Please check the code and try again."
            is InvalidData -> "Invalid stats data. Please try again or contact support."
            is Generic -> "Failed to import stats. Please try again later."
        }
}
