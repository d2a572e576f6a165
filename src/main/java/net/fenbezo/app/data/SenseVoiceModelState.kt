package net.fenbezo.app.data

/**
 * The voice model's state for the settings screen: a short status, a sentence about it and the
 * download's percentage.
 */
data class SenseVoiceModelState(
    val status: String,
    val detail: String,
    val progress: Int,
)
