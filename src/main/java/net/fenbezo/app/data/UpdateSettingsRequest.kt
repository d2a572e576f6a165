/*
 * Carries the list of enabled fonts, the default font and the selected theme.
 */
package net.fenbezo.app.data

data class UpdateSettingsRequest(
    val enabledFonts: List<String>,
    val defaultFont: String,
    val selectedTheme: String
)
