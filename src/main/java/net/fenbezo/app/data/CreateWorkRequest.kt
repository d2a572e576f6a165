/*
 * Bundles title, text, font, render mode and nullable character styles.
 */
package net.fenbezo.app.data

data class CreateWorkRequest(
    val title: String,
    val inputText: String,
    val fontType: String,
    val renderMode: String,
    val characterStyles: String?,
)
