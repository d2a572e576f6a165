/*
 * Carries a work's title, input text, font and render mode; characterStyles, a string, is the only
 * field that may be null.
 */
package net.fenbezo.app.data

data class UpdateWorkRequest(
    val title: String,
    val inputText: String,
    val fontType: String,
    val renderMode: String,
    val characterStyles: String?
)
