package net.fenbezo.app.data

/**
 * id is what FenbezoTheme takes; label is shown to the user.
 */
data class ThemeOptionDto(val id: String, val label: String)
